/*
 * Delivers events to handlers registered per event class, and runs each handler on the executor it
 * was registered with. Events published before drainPendingEvents are queued, and that call
 * replays them in order. From then on publish dispatches at once, because the queue is set to null
 * for good.
 */
package com.google.firebase.components;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.b.a_2;
import com.google.firebase.b.b_2;
import com.google.firebase.b.c;
import com.google.firebase.b.d;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

class EventBus implements c, d {
	/**
	 * Keyed by the exact class that event.a() returns, so handlers registered for a supertype are
	 * not reached. Registering the same handler again replaces its executor.
	 */
	private final Map<Class<?>, ConcurrentHashMap<b_2<Object>, Executor>> subscribers = new HashMap<>();
	private final Executor executor;
	private Queue<a_2<?>> pendingEvents = new ArrayDeque<>();

	EventBus(Executor executor) {
		this.executor = executor;
	}

	public void publish(a_2<?> event) {
		Preconditions.checkNotNull(event);
		synchronized (this) {
			if (this.pendingEvents != null) {
				this.pendingEvents.add(event);
				return;
			}
		}
		// The subscriber lookup is synchronized but this loop is not, so it iterates the
		// concurrent map's live entry set, which tolerates registrations made meanwhile.
		for (Map.Entry<b_2<Object>, Executor> entry : getSubscribers(event)) {
			entry.getValue().execute(() -> ((b_2) entry.getKey()).a(event));
		}
	}

	private synchronized Set<Map.Entry<b_2<Object>, Executor>> getSubscribers(a_2<?> event) {
		Map handlers = this.subscribers.get(event.a());
		if (handlers == null) {
			return Collections.emptySet();
		}
		return handlers.entrySet();
	}

	@Override
	public synchronized <T> void a(Class<T> type, Executor executor, b_2<? super T> handler) {
		Preconditions.checkNotNull(type);
		Preconditions.checkNotNull(handler);
		Preconditions.checkNotNull(executor);
		if (!this.subscribers.containsKey(type)) {
			this.subscribers.put(type, new ConcurrentHashMap<>());
		}
		((ConcurrentHashMap) this.subscribers.get(type)).put(handler, executor);
	}

	@Override
	public <T> void a(Class<T> type, b_2<? super T> handler) {
		a(type, this.executor, handler);
	}

	final void drainPendingEvents() {
		Queue queue;
		synchronized (this) {
			if (this.pendingEvents != null) {
				// The queue is nulled inside the lock before replay, so each replayed publish call
				// dispatches directly instead of queuing again.
				queue = this.pendingEvents;
				this.pendingEvents = null;
			} else {
				queue = null;
			}
		}
		if (queue != null) {
			Iterator it = queue.iterator();
			while (it.hasNext()) {
				publish((a_2) it.next());
			}
		}
	}
}
