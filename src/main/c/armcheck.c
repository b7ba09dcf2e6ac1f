#include <jni.h>
#include <unistd.h>

/* Native half of com.solnofen.facion.algo.ArmCheck: the number of processors online. */
JNIEXPORT jint JNICALL
Java_com_solnofen_facion_algo_ArmCheck_getNumberOfProcessor(JNIEnv *env, jclass cls)
{
    long count = sysconf(_SC_NPROCESSORS_ONLN);
    return count > 0 ? (jint) count : 1;
}
