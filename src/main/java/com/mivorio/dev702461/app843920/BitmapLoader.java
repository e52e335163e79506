/*
 * Loads bitmaps from the app's assets on a background thread and keeps them in a memory cache of
 * soft references. load returns a drawable at once when the cache still holds the bitmap.
 * Otherwise it queues a request, makes sure a worker thread is running and returns null. The
 * worker then decodes the asset, caches it and posts the drawable to the request's callback
 * through a Handler. The queue list is the shared state; it and the thread field are only touched
 * while holding the queue's lock.
 */
package com.mivorio.dev702461.app843920;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class BitmapLoader
{
    /**
     * Built by the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that calls create; every callback is posted through it and runs on that thread, not on the
     * worker.
     */
    private final Handler handler;
    /**
     * One Runnable is shared by every worker thread; its run synchronizes on itself, so two
     * workers never run the loop at the same time.
     */
    private final QueueRunner runner;
    private final ArrayList<Request> queue;
    /**
     * Held weakly so the loader does not keep the Context alive; once it is collected, requests
     * that need decoding are dropped.
     */
    private WeakReference<Context> contextRef;
    final BitmapLoader.Cache cache;
    /**
     * Null or TERMINATED means nothing is draining the queue; load checks this under the queue
     * lock before deciding to start a worker.
     */
    private Thread thread;

    private BitmapLoader(final Cache cache, final Context context)
    {
        this.handler = new Handler();
        this.runner = new QueueRunner();
        this.contextRef = null;
        // The first thread is only created here; the NEW branch in load starts it on the first
        // queued request.
        this.thread = new Thread(this.runner);
        this.cache = cache;
        this.queue = new ArrayList<Request>();
        this.contextRef = new WeakReference<Context>(context);
    }

    public static BitmapLoader create(final Context context)
    {
        return new BitmapLoader(new MemoryCache(), context);
    }

    /**
     * On a cache hit the drawable is returned and the callback is never called; otherwise the
     * result comes only through the callback. For example, the first call for "a.png" queues it
     * and returns null, and the worker decodes, caches and posts it; a later call then returns a
     * drawable directly.
     */
    public final BitmapDrawable load(final String path, final LoadCallback loadCallback)
    {
        if (this.cache.contains(path))
        {
            final Bitmap bitmap = this.cache.get(path);
            // The key outlives a cleared soft reference, so a null bitmap here falls through and
            // the asset is queued for loading again.
            if (bitmap != null)
            {
                return new BitmapDrawable(bitmap);
            }
        }
        final Request request = new Request(path, loadCallback);
        synchronized (this.queue)
        {
            this.queue.add(request);
            // start the worker, or a fresh one if the previous worker has left its loop
            if (this.thread == null || this.thread.getState() == Thread.State.TERMINATED)
            {
                this.thread = new Thread(this.runner);
                this.thread.start();
            }
            else if (this.thread.getState() == Thread.State.NEW)
            {
                this.thread.start();
            }
        }
        return null;
    }

    final class QueueRunner implements Runnable
    {
        @Override
        public final void run()
        {
            synchronized (this)
            {
                // Drains the queue and then returns, which ends the thread. It checks the queue and
                // leaves under the lock that load queues under, clearing thread as it leaves, so the
                // next load either finds this worker still reading the queue or starts a new one.
                while (true)
                {
                    final Request request;
                    synchronized (BitmapLoader.this.queue)
                    {
                        if (BitmapLoader.this.queue.isEmpty())
                        {
                            BitmapLoader.this.thread = null;
                            return;
                        }
                        request = BitmapLoader.this.queue.remove(0);
                    }
                    if (request == null)
                    {
                        return;
                    }
                    // An earlier request for the same path may already have filled the cache; then
                    // the callback is posted without decoding again.
                    if (BitmapLoader.this.cache.contains(request.url) && BitmapLoader.this.cache.get(request.url) != null)
                    {
                        BitmapLoader.this.handler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                if (request.callback != null)
                                {
                                    // The bitmap is read again on the handler's thread because it
                                    // can be reclaimed between the worker's check and this post;
                                    // if so, no callback is made.
                                    final Bitmap bitmap = BitmapLoader.this.cache.get(request.url);
                                    if (bitmap != null)
                                    {
                                        request.callback.onLoaded(new BitmapDrawable(bitmap));
                                    }
                                }
                            }
                        });
                    }
                    else
                    {
                        Context context = null;
                        if (BitmapLoader.this.contextRef != null)
                        {
                            context = BitmapLoader.this.contextRef.get();
                        }
                        // With the Context gone there is no AssetManager, so the request is
                        // dropped with no callback and the loop takes the next one.
                        if (context == null)
                        {
                            continue;
                        }
                        final AssetManager assets = context.getResources().getAssets();
                        // An IOException from opening, decoding or closing is swallowed, so a
                        // missing asset just produces no callback.
                        try
                        {
                            final InputStream stream = assets.open(request.url);
                            try
                            {
                                // Decode limits are set once: a positive
                                // ScreenMetrics.getDimension value becomes both the width and
                                // height limit. Otherwise BitmapDecoder keeps its current limits.
                                if (!BitmapDecoder.isSizeSet())
                                {
                                    final int dimension = ScreenMetrics.getDimension();
                                    if (dimension > 0)
                                    {
                                        BitmapDecoder.maxHeight = dimension;
                                        BitmapDecoder.maxWidth = dimension;
                                    }
                                }
                                final Bitmap bitmap = BitmapDecoder.decodeStream(stream, BitmapDecoder.getMaxWidth(), BitmapDecoder.getMaxHeight());
                                if (bitmap != null)
                                {
                                    // The bitmap is cached before the post, so load calls made
                                    // after this point are served from memory.
                                    BitmapLoader.this.cache.put(request.url, bitmap);
                                    final BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
                                    BitmapLoader.this.handler.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            if (request.callback != null)
                                            {
                                                request.callback.onLoaded(drawable);
                                            }
                                        }
                                    });
                                }
                            }
                            finally
                            {
                                // Closes the stream whether decoding returns or throws.
                                stream.close();
                            }
                        }
                        catch (IOException ex)
                        {
                        }
                    }
                }
            }
        }
    }

    /**
     * Pairs an asset path with the callback to notify; the callback may be null, and each post
     * checks for that.
     */
    final class Request
    {
        final String url;
        final LoadCallback callback;

        public Request(final String url, final LoadCallback callback)
        {
            this.url = url;
            this.callback = callback;
        }
    }

    protected static final class MemoryCache implements Cache
    {
        /**
         * Soft references let the system reclaim bitmaps under memory pressure. The key remains,
         * so contains can be true while the bitmap is gone. The screen's thread reads the map
         * while the worker fills it, so each access holds the cache's lock.
         */
        private final HashMap<String, SoftReference<Bitmap>> map;

        public MemoryCache()
        {
            this.map = new HashMap<String, SoftReference<Bitmap>>();
        }

        @Override
        public final synchronized Bitmap get(final String key)
        {
            // Callers check contains before calling get. Keys are never removed, so once a key is
            // present the lookup finds an entry, though the bitmap it refers to may already be
            // null.
            return map.get(key).get();
        }

        @Override
        public final synchronized void put(final String key, final Bitmap bitmap)
        {
            this.map.put(key, new SoftReference<Bitmap>(bitmap));
        }

        @Override
        public final synchronized boolean contains(final String key)
        {
            return this.map.containsKey(key);
        }
    }

    protected interface Cache
    {
        Bitmap get(final String key);

        void put(final String key, final Bitmap bitmap);

        boolean contains(final String key);
    }

    /**
     * Called on the Handler's thread with the decoded drawable. It is not called when the load is
     * dropped or fails.
     */
    public interface LoadCallback
    {
        void onLoaded(final BitmapDrawable drawable);
    }
}
