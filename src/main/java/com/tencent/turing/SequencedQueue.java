/*
 * Bundles a PendingQueue and an IdMapper that are used together for ordered processing. IdMapper
 * turns sequence numbers into small ids counted from 1 and returns the same id for repeated
 * lookups until it is removed. PendingQueue keeps items in first-in, first-out order, keyed by id,
 * and activateHead marks the item at the head as ready. Neither class synchronizes access.
 */
package com.tencent.turing;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class SequencedQueue {
    

    private PendingQueue pendingQueue;

    private IdMapper idMapper;

    public SequencedQueue(PendingQueue pendingQueue, IdMapper idMapper) {
        this.pendingQueue = pendingQueue;
        this.idMapper = idMapper;
    }

    public IdMapper getIdMapper() {
        return idMapper;
    }

    public PendingQueue getPendingQueue() {
        return pendingQueue;
    }

    public static class IdMapper {
        private Map<Integer, Integer> idMap = new HashMap<>();
        /**
         * Only grows, so ids are never reused: seq 42 gets 1, seq 9 gets 2, and seq 42 again gets
         * 1; after removeId(42), seq 42 gets 3.
         */
        private int lastId = 0;

        public int getOrAssignId(int seqNumber) {
            int assignId = 0;
            if (idMap.containsKey(seqNumber)) {
                assignId = idMap.get(seqNumber);
            } else {
                assignId = ++lastId;
                idMap.put(seqNumber, assignId);
            }
            return assignId;
        }

        public void removeId(int seqNumber) {
            idMap.remove(seqNumber);
        }

        public int size() {
            return idMap.size();
        }
    }

    public static class PendingQueue {

        private Map<Integer, QueueItem> itemMap = new HashMap<>();
        private Queue<Integer> order = new LinkedList<>();

        public boolean enqueue(QueueItem item) {
            boolean succeed = false;
            if (item != null) {
                // Enqueuing the same id twice replaces the map entry but puts the id into the
                // order twice.
                itemMap.put(item.getId(), item);
                succeed = order.offer(item.getId());
            }
            return succeed;
        }

        public QueueItem removeById(int itemId) {
            QueueItem removeRet = null;
            try {
                // itemId is boxed, so this removes the first matching id by value, not by
                // position; the map entry is removed only when the id was found in the order.
                if (order.remove(itemId)) {
                    removeRet = itemMap.remove(itemId);
                }
            } catch (Throwable t) {
            }
            return removeRet;
        }

        public void activateHead() {
            if (!isHeadReady()) {
                // On an empty queue peek returns null, no item is found, and nothing changes.
                QueueItem front = itemMap.get(order.peek());
                if (front != null) {
                    front.setReady(true);
                }
            }
        }

        public int size() {
            return order.size();
        }

        public boolean isHeadReady() {
            boolean ready = false;
            // An empty queue or a head id with no stored item reads as not ready.
            if (itemMap.get(order.peek()) != null) {
                ready = itemMap.get(order.peek()).isReady();
            }
            return ready;
        }
    }
}
