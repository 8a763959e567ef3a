/*
 * Do-nothing ItemLoadedFuture: cancel and setIsDone ignore their arguments, and isDone always
 * reports true.
 */
package com.miriria.mms.util;

import android.net.Uri;

public class NullItemLoadedFuture implements ItemLoadedFuture {
    
    @Override
    public void cancel(Uri messageUri) {
    }

    @Override
    public void setIsDone(boolean done) {
    }

    @Override
    public boolean isDone() {
        return true;
    }

}
