/*
 * Checks that events published before the bus is drained are held back, then delivered in publish
 * order to the handlers for their type when drainPendingEvents runs. After draining, each publish
 * is delivered at once. Both executors run handlers on the calling thread, so the assertions can
 * follow each call directly.
 */
package com.google.firebase.components;

import static org.junit.Assert.assertEquals;

import com.google.firebase.b.a_2;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class EventBusTest {

    @Test
    public void queuedEventsArriveInOrderAfterDrainingThenAtOnceToTheirTypeOnly() {
        EventBus bus = new EventBus(Runnable::run);
        List<a_2<?>> strings = new ArrayList<>();
        List<a_2<?>> numbers = new ArrayList<>();
        bus.a(String.class, strings::add);
        bus.a(Integer.class, Runnable::run, numbers::add);

        a_2<String> first = new a_2<>(String.class);
        a_2<String> second = new a_2<>(String.class);
        a_2<Integer> number = new a_2<>(Integer.class);
        bus.publish(first);
        bus.publish(number);
        bus.publish(second);
        // Nothing reaches any handler before the queue is drained.
        assertEquals(List.of(), strings);

        bus.drainPendingEvents();
        assertEquals(List.of(first, second), strings);
        assertEquals(List.of(number), numbers);

        a_2<String> third = new a_2<>(String.class);
        bus.publish(third);
        // After draining, a publish is delivered immediately, and only to the String handler.
        assertEquals(List.of(first, second, third), strings);
        assertEquals(List.of(number), numbers);
    }
}
