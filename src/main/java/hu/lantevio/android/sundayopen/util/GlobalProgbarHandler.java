/*
 * Shows, hides and fills one progress bar from the states kept in StateProvider. A pending shop
 * load always takes priority: the bar then shows a loading message and the loader's percent. Only
 * once shops are loaded does the filter task's state drive the bar. wetherDisplayOrNot rebuilds
 * the bar from the stored states, and stateChange reacts to one posted event. Every visibility
 * change goes through animate, which fades the wrapper view and records the direction of the fade
 * it started in animDirection.
 */
package hu.lantevio.android.sundayopen.util;

import android.content.res.Resources;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ProgressBar;
import android.widget.TextView;

import hu.lantevio.android.sundayopen.R;
import hu.lantevio.android.sundayopen.restapi.queries.Task;
import hu.lantevio.android.sundayopen.service.ShopFilter;
import hu.lantevio.android.sundayopen.service.ShopProvider;
import hu.lantevio.android.sundayopen.stateprovider.StateChange;
import hu.lantevio.android.sundayopen.stateprovider.StateObject;
import hu.lantevio.android.sundayopen.stateprovider.StateProvider;
import hu.lantevio.android.sundayopen.stateprovider.payloads.PercentPayload;

public class GlobalProgbarHandler {
    private final ProgressBar mProgBar;
    private final View mProgbarWrap;
    private final TextView mProgbarText;
    /**
     * Fade length in milliseconds, taken from the platform's short animation time.
     */
    private final long mAnimDuration;
    /**
     * Set to 1 when a fade-in starts and -1 when a fade-out starts, 0 before the first fade. It is
     * not reset when a fade ends, so animate reads it only while a fade is still running.
     */
    private int animDirection = 0;

    public GlobalProgbarHandler(
            ProgressBar progBar, 
            View progbarWrap, 
            TextView progbarText, 
            Resources res
    ) {
        mProgBar = progBar;
        mProgbarWrap = progbarWrap;
        mProgbarText = progbarText;
        mAnimDuration = res.getInteger( android.R.integer.config_shortAnimTime );
    }

    /**
     * Returns true and shows the bar whenever shops are not LOADED, including a null memory state.
     * The loader key must hold a Task.TaskState and a PercentPayload or null, because both are
     * cast. The bar is determinate only with a RUNNING loader and a payload: RUNNING with percent
     * 40 sets progress 40, and any other combination spins.
     */
    private boolean handleByMemState() {
        boolean handled = false;
        ShopProvider.MemoryState memState = ShopProvider.getInstance().getMemoryState();
        if( memState == null || memState != ShopProvider.MemoryState.LOADED ) {
            mProgbarText.setText( R.string.loading_shops );
            Task.TaskState loaderState = ( Task.TaskState ) StateProvider.getState( ShopProvider.LOADER_TASK_KEY );
            PercentPayload payload = ( PercentPayload ) StateProvider.getStatePayload( ShopProvider.LOADER_TASK_KEY );
            if( payload == null || loaderState == null || loaderState != Task.TaskState.RUNNING ) {
                mProgBar.setIndeterminate( true );
            } else {
                mProgBar.setIndeterminate( false );
                mProgBar.setProgress( payload.percent );
            }
            animate( true );
            handled = true;
        }
        return handled;
    }

    /**
     * Returns false only for a null object, which lets the caller fall back to hiding. A RUNNING
     * filter shows the bar: percent 0 spins and 35 fills it to 35. A null payload asks for show
     * and then hide, so the bar ends up hidden. Any other state hides the bar.
     */
    private boolean handleByFilterTask(@Nullable StateObject filterTaskObject) {
        boolean handled = true;
        if( filterTaskObject != null ) {
            if( filterTaskObject.getState() == Task.TaskState.RUNNING ) {
                mProgbarText.setText( R.string.filtering );
                animate( true );
                PercentPayload percentPayload = ( PercentPayload ) filterTaskObject.getPayload();
                if( percentPayload != null ) {
                    if( percentPayload.percent == 0 ) {
                        mProgBar.setIndeterminate( true );
                    } else {
                        mProgBar.setIndeterminate( false );
                        mProgBar.setProgress( percentPayload.percent );
                    }
                } else {
                    animate( false );
                }
            } else {
                animate( false );
            }
        } else {
            handled = false;
        }
        return handled;
    }

    /**
     * Rebuilds the bar from stored states alone: memory first, then the filter task, and the bar
     * is hidden when no filter state has been stored.
     */
    public void wetherDisplayOrNot() {
        if( !handleByMemState() ) {
            StateObject filterTaskObject = StateProvider.
                    getStateObject( ShopFilter.FILTER_TASK );
            if( !handleByFilterTask(filterTaskObject) ) {
                animate( false );
            }
        }
    }
    
    /**
     * The memory check always runs first and wins. Only when shops are loaded does a filter event
     * drive the bar, and it uses the object carried by the event rather than the stored one. A
     * memory or loader event then recomputes the bar from the stored states, so it is hidden once
     * shops are loaded and no filter runs. Other item names leave the bar unchanged.
     */
    public synchronized void stateChange( StateChange stateChange ) {
        if( !handleByMemState() ) {
            if( 
                stateChange.itemName.equals( ShopProvider.MEMORY_STATE_KEY )
                || stateChange.itemName.equals( ShopProvider.LOADER_TASK_KEY )
            ) {
                wetherDisplayOrNot();
            } else if( stateChange.itemName.equals( ShopFilter.FILTER_TASK ) ) {
                // The return value is dropped because the event always carries a StateObject, so
                // this call decides the bar on its own.
                handleByFilterTask(stateChange.stateObject);
            }
        }
    }
    
    /**
     * The view stays VISIBLE until a fade-out ends, so visibility alone cannot tell whether the
     * view is leaving.
     */
    private void animate( final boolean show ) {
        boolean isVisible = false;
        boolean animInProgress = false;
        if( mProgbarWrap.getAnimation() != null && !mProgbarWrap.getAnimation().hasEnded() ) {
            animInProgress = true;
        }
        if( mProgbarWrap.getVisibility() == View.VISIBLE ) {
            isVisible = true;
        }
        // Skip if already in the requested state or already animating towards it
        if( 
            ( isVisible != show || animInProgress ) 
            && ( !animInProgress || (animDirection != 1 || !show) && (animDirection != -1 || show) )
        ) {
            // Trace: hidden and idle with show true fades in. During a fade-out (direction -1),
            // show true restarts a fade-in from alpha 0. During a fade-in, show true is skipped.
            Animation anim = new AlphaAnimation( 
                    show ? 0.0f : 1.0f, 
                    show ? 1.0f : 0.0f 
            );
            animDirection = ( show ) ? 1 : -1; 
            // Keeps the end alpha applied after the fade finishes, instead of reverting to the
            // view's own alpha.
            anim.setFillAfter( true );
            anim.setDuration( mAnimDuration );
            anim.setAnimationListener( new Animation.AnimationListener() {
                @Override
                public void onAnimationStart( Animation animation ) {
                    // Made visible when a fade-in starts so the fade can be seen; a fade-out
                    // changes visibility only when it ends.
                    if( show ) {
                        mProgbarWrap.setVisibility( View.VISIBLE );
                    } 
                }

                @Override
                public void onAnimationEnd( Animation animation ) {
                    if( !show ) {
                        mProgbarWrap.setVisibility( View.GONE );
                    }
                }

                @Override
                public void onAnimationRepeat( Animation animation ) { }
            } );
            mProgbarWrap.startAnimation( anim );
        }
    }
}
