/*
 * Base for pipeline stages that are also dispatchers: evaluate pushes each input into the stage,
 * and once the stage reports ready it processes the input and either hands the result to its
 * single downstream function or answers with its own getValue.
 */
package com.solnofen.facion.algo.step;

import com.solnofen.facion.algo.Dispatcher;

public abstract class AbstractStage<I, O> extends Dispatcher implements ValueFunction {
    private ValueFunction downstream;

    public void setDownstream(ValueFunction l) {
        if (l == this) {
            throw new IllegalArgumentException();
        } else {
            downstream = l;
        }
    }

    protected abstract boolean isReady();

    protected abstract Double getValue();

    protected abstract void push(Object event);

    protected abstract Object process(Object event);

    @Override
    public Double evaluate(Object event) {
        this.push(event);
        Double ret;
        if (this.isReady()) {
            // With no downstream, or when process returns null, getValue supplies the result, so a
            // stage whose getValue throws needs a downstream and a non-null process result.
            Object processed = this.process(event);
            if (downstream != null && processed != null) {
                ret = downstream.evaluate(processed);
            } else {
                ret = this.getValue();
            }
        } else {
            ret = null;
        }
        return ret;
    }
}
