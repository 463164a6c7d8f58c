/*
 * A single process-wide object, created on the first getInstance call, holds one FirebaseAuth, the
 * database object from g_2.a and the content managers built on it. The article, chat and multipass
 * managers are built on first request and then reused. The gallery manager is rebuilt whenever a
 * different id is asked for, and GalleryManager.unbind resets it through clearGallery. The
 * emergency and config methods wrap the caller's listener and filter or convert each snapshot
 * before passing it on. whenSignedIn queues callers while one auth.d() task is pending and
 * notifies them all when it completes.
 */
package de.lanbevan.multioberhausen.content;

import android.app.Activity;
import android.os.Parcel;
import android.text.format.DateUtils;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.a.b_2;
import com.google.firebase.a.e_2;
import com.google.firebase.a.g_2;
import com.google.firebase.a.o;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.d;
import com.google.firebase.c_2;

import de.lanbevan.multioberhausen.model.Pin;

import java.util.ArrayList;
import java.util.concurrent.Executor;

public class BackendManager {
    /**
     * Callback for addConfigListener: onPin receives the pin of each config snapshot that converts
     * to Pin, and onError is called when the registered listener reports an error.
     */
    public interface PinListener {
        void onPin(String pin);
        void onError();
    }

    /**
     * Set on the first getInstance call and reused after that; nothing in this class clears it.
     */
    private static BackendManager instance;

    /**
     * getInstance calls this right after construction. Every field it assigns is read by the other
     * methods, so an instance built without it fails on first use. authListeners starts with room
     * for four entries but grows as needed.
     */
    private void initialize() {
        app = c_2.d();
        auth = FirebaseAuth.getInstance(app);
        database = g_2.a(app);
        database.a(true);
        authListeners = new ArrayList<>(4);
    }

    /**
     * Lazy creation behind a plain null check: the first caller constructs and initializes the
     * object, and later callers get the same one.
     */
    public static BackendManager getInstance() {
        if (instance == null) {
            instance = new BackendManager();
            instance.initialize();
        }
        return instance;
    }

    /**
     * Each cached manager stays null until its getter first runs; galleryId records which id the
     * current galleryManager was built for.
     */
    private ArticleManager articleManager = null;
    private ChatManager chatManager = null;
    private MultiPassManager multiPassManager = null;
    private GalleryManager galleryManager = null;
    private String galleryId = null;

    /**
     * ChatManager's view holder uses this to decide whether edit and delete are shown. A null from
     * auth.a() gives false without calling b().
     */
    public boolean isSignedIn() {
        return auth.a() != null && !auth.a().b();
    }

    public FirebaseAuth getAuth() {
        return this.auth;
    }

    /**
     * The manager is built on the first call only. Later calls return it unchanged and ignore both
     * arguments, so the path and tagPath of the first call stay in force. A null tagPath hands
     * null to ArticleManager in place of a tag reference.
     */
    public ArticleManager getArticleManager(String path, String tagPath) {
        if (articleManager == null) {
            articleManager = new ArticleManager(database.a(path).b("timestamp"),
                     tagPath == null ? null : database.a(tagPath));
        }
        return articleManager;
    }

    /**
     * Fixed paths articles and tags; they only take effect if no article manager exists yet.
     */
    public ArticleManager getArticles() {
        return getArticleManager("articles", "tags");
    }

    /**
     * Same once-only caching as getArticleManager: path matters only on the first call.
     */
    public ChatManager getChatManager(String path) {
        if (chatManager == null) {
            chatManager = new ChatManager(database.a(path));
        }
        return chatManager;
    }

    public ChatManager getChat() {
        return getChatManager("chat");
    }

    public MultiPassManager getMultiPassManager(String path) {
        if (multiPassManager == null) {
            multiPassManager = new MultiPassManager(database.a(path));
        }
        return multiPassManager;
    }

    public MultiPassManager getMultipass() {
        return getMultiPassManager("multipass");
    }

    /**
     * Unlike the other getters, this one rebuilds when the id changes. Calling with a, then b,
     * then b builds two managers and returns the second one twice. id must not be null, because
     * equals is called on it.
     */
    public GalleryManager getGalleryManager(String id) {
        if (!id.equals(galleryId))  {
            galleryManager = new GalleryManager(database.a("galleries").a(id));
            galleryId = id;
        }
        return galleryManager;
    }

    /**
     * GalleryManager.unbind calls this; clearing galleryId makes the next getGalleryManager build
     * a fresh manager, even for the same id.
     */
    void clearGallery() {
        galleryId = null;
        galleryManager = null;
    }

    /**
     * Returns the listener registered on the database, for removeEmergencyListener.
     */
    public o addEmergencyListener(final o listener) {
        e_2 emergencyRef = database.a("emergency");
        emergencyRef.a(true);

        // The wrapper built here is what gets registered and returned, not the listener passed in,
        // so removeEmergencyListener needs this return value.
        return emergencyRef.a(new o() {
            // one minute from the arrival of the latest snapshot
            Long cutoff;

            @Override
            public void a(b_2 dataSnapshot) {
                cutoff = System.currentTimeMillis() + DateUtils.MINUTE_IN_MILLIS;

                // find the latest emergency that is already visible

                b_2 latestEmergency = null;
                // This start value only matters once latestEmergency is set; the null check in the
                // condition takes the first qualifying entry whatever this value is.
                long latestTimestamp = Long.MAX_VALUE;

                for (b_2 emergency : dataSnapshot.c()) {
                    try {
                        Log.d("Emergency", emergency.toString());
                        // If the conversion throws, or yields null so that unboxing throws, the
                        // catch below skips the entry and the remaining ones are still scanned.
                        long since = emergency.a("visibleFrom").a(Long.class);
                        // Keeps the largest visibleFrom before the cutoff. The cutoff is computed
                        // again for every snapshot, one minute after its arrival. With the cutoff
                        // at T+60000 and entries at T-5000, T+30000 and T+120000, the T+30000
                        // entry wins.
                        if(since < cutoff && (latestEmergency == null || latestTimestamp < since)) {
                            latestEmergency = emergency;
                            latestTimestamp = since;
                        }
                    } catch(Exception ignore) { }
                }

                // When no entry lies before the cutoff, including an empty snapshot, the caller's
                // listener gets its c_2 overload with null instead of an entry.
                if (latestEmergency == null)
                    listener.a((com.google.firebase.a.c_2) null);
                else
                    listener.a(latestEmergency);
            }

            @Override
            public void a(com.google.firebase.a.c_2 databaseError) {
                // Errors are passed on unchanged.
                listener.a(databaseError);
            }
        });
    }

    /**
     * registered should be the value that addEmergencyListener returned.
     */
    public void removeEmergencyListener(o registered) {
        database.a("emergency").b(registered);
    }

    /**
     * Each snapshot is converted to Pin and its pin is passed to onPin. If the conversion or
     * getPin throws, the snapshot is dropped and neither callback runs. The registration is not
     * returned to the caller.
     */
    public void addConfigListener(final PinListener listener) {
        e_2 configRef = database.a("config");
        configRef.a(new o() {
            @Override
            public void a(b_2 dataSnapshot) {
                try {
                    Pin pin = dataSnapshot.a(Pin.class);
                    listener.onPin(pin.getPin());
                }
                catch(Exception ignore) { }
            }

            @Override
            public void a(com.google.firebase.a.c_2 databaseError) {
                listener.onError();
            }
        });
    }

    public boolean isOffline() {
        return false;
    }

    /**
     * While auth.a() is null, callers are queued and only the first of a burst starts auth.d().
     * Three calls before completion give one auth.d() task and three listeners notified with that
     * same task, in call order. A null listener is not queued, but it still starts auth.d() when
     * none is pending.
     */
    public void whenSignedIn(OnCompleteListener<d> listener) {
        if(auth.a() == null) {
            if (listener != null) {
                authListeners.add(listener);
            }
            if(authPending) return;
            authPending = true;
                auth.d().addOnCompleteListener(new OnCompleteListener<d>() {
                    @Override
                    public void onComplete(Task<d> task) {
                        // The flag is reset before the loop and the queue is emptied after it, so
                        // a later call made while auth.a() is still null starts a new auth.d()
                        // task.
                        authPending = false;
                        for(OnCompleteListener<d> listener : authListeners) {
                            listener.onComplete(task);
                        }
                        authListeners.clear();
                    }
                });
        } else if(listener != null)
            // already signed in: report a completed, successful task right away
            listener.onComplete(new Task<d>() {
            @Override
            public boolean isComplete() {
                return true;
            }

            @Override
            public boolean isSuccessful() {
                return true;
            }

            @Override
            public boolean isCanceled() {
                return false;
            }

            // Both getResult() and getResult(Class) return a fresh empty d from emptyResult() on
            // each call, since the task never failed.
            @Override
            public d getResult() {
                return emptyResult();
            }

            @Override
            public <X extends Throwable> d getResult(Class<X> aClass) throws X {
                return emptyResult();
            }

            @Override
            public Exception getException() {
                return null;
            }

            // An anonymous d whose parcel methods write nothing and report no special contents.
            public d emptyResult() {
                return new d() {
                    @Override
                    public int describeContents() {
                        return 0;
                    }

                    @Override
                    public void writeToParcel(Parcel parcel, int i) {
                        
                    }
                };
            }

            // These six return the task itself and never call the listener passed in.
            @Override
            public Task<d> addOnFailureListener(OnFailureListener onFailureListener) {
                return this;
            }

            @Override
            public Task<d> addOnFailureListener(Executor executor, OnFailureListener onFailureListener) {
                return this;
            }

            @Override
            public Task<d> addOnSuccessListener(Executor executor, OnSuccessListener<? super d> onSuccessListener) {
                return this;
            }

            @Override
            public Task<d> addOnFailureListener(Activity activity, OnFailureListener onFailureListener) {
                return this;
            }

            @Override
            public Task<d> addOnSuccessListener(OnSuccessListener<? super d> onSuccessListener) {
                return this;
            }

            @Override
            public Task<d> addOnSuccessListener(Activity activity, OnSuccessListener<? super d> onSuccessListener) {
                return this;
            }

        });

    }

    /**
     * Listeners waiting for the pending auth.d() task; only whenSignedIn and its completion
     * callback touch this list.
     */
    private ArrayList<OnCompleteListener<d>> authListeners;
    /**
     * True from the start of an auth.d() task until its completion callback runs, which keeps
     * further calls from starting a second task.
     */
    private boolean authPending = false;
    
    private c_2 app;
    private FirebaseAuth auth;
    private g_2 database;
}
