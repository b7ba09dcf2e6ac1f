/*
 * Fixed-capacity FIFO over an array one slot larger than the capacity, so head equal to tail
 * always means empty. add writes at tail, and when the buffer is full it first advances head to
 * drop the oldest element, returning true. get indexes relative to head, and poll removes from
 * head.
 */
package com.solnofen.facion.algo;

/**
 * A ring buffer of objects.
 */
public class RingBuffer<T> {
    private final Object[] buffer;
    private final int capacity;
    private int head;
    private int tail;

    public RingBuffer(int capacity) {
        if (capacity <= 0) {
            throw new IllegalArgumentException("capacity must be greater than 0");
        } else {
            // The spare slot stops a full buffer from making tail meet head.
            buffer = new Object[capacity + 1];
            this.capacity = capacity;
            head = 0;
            tail = 0;
        }
    }

    public int getCapacity() {
        return capacity;
    }

    public T get(int index) {
        if (index >= size()) {
            throw new ArrayIndexOutOfBoundsException();
        } else {
            return (T) buffer[(head + index) % buffer.length];
        }
    }

    public boolean add(T value) {
        boolean full = (size() == capacity);

        if (full) head = (head + 1) % buffer.length;

        buffer[tail] = value;
        tail = (tail + 1) % buffer.length;
        return full;
    }

    public int size() {
        // Wrapped case, e.g. capacity 3, head 3, tail 1: 1 + 3 - 3 + 1 = 2 elements.
        return (tail < head)
                ? (tail + capacity) - head + 1
                : tail - head;
    }

    public T poll() {
        T result;
        if (size() == 0) {
            //underflow
            result = null;
        } else {
            //normal retrieve
            result = (T) buffer[head];
            head = (head + 1) % buffer.length;
        }
        return result;
    }

    public void clear() {
        head = 0;
        tail = 0;
    }
}
