package com.alibaba.aliedu.push.adapter;

/**
 * Receiver of an adapter's progress while it applies a sync answer (the onProgressUpdate /
 * parseUpdate / onSyncComplete hooks of SyncAdapter and the feed adapters). No caller passes one
 * yet, so it declares nothing.
 */
public interface SyncListener {
}
