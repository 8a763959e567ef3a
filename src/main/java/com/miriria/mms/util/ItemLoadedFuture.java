/*
 * Handle for a pending load that can be cancelled by message Uri and tracks completion.
 */
package com.miriria.mms.util;

import android.net.Uri;

public interface ItemLoadedFuture {
    void cancel(Uri messageUri);
    void setIsDone(boolean done);
    boolean isDone();
}
