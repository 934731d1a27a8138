/*
 * Runs an action mode whose title, subtitle and custom view are shown by an ActionBarContextView,
 * passing menu and lifecycle events to a callback wrapper. Item selections reach the wrapped
 * ActionCallback's onItemClicked, invalidation and mode changes call the wrapper's onPrepare, and
 * finish calls its onDestroy. The public fields are set from outside; context, contextView,
 * callback and menu must be assigned before the matching methods run.
 */
package actionmode;

import android.content.Context;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.ActionBarContextView;

import menu.ActionMenu;
import menu.MenuCallback;
import ui.CallbackWrapper;
import widget.MenuPresenter;

import java.lang.ref.WeakReference;

public final class ContextViewActionMode extends BaseActionMode implements MenuCallback
{
    public Context context;
    public ActionBarContextView contextView;
    public CallbackWrapper callback;
    public WeakReference customView;
    /**
     * Set once by finish so the destroy callback runs at most once per mode.
     */
    public boolean finished;
    public ActionMenu menu;

    @Override
    public final void finish()
	{
        // A second finish call returns here without notifying the callback again.
        if(finished)
            return;
        finished = true;
        callback.onDestroy(this);
    }

    @Override
    public final View getCustomView()
	{
        // Held weakly, so this returns null once the view has been collected as well as when none
        // was set.
        return customView != null ? (View) customView.get() : null;
    }

    @Override
	public final ActionMenu getMenu()
	{
        return menu;
    }

    @Override
    public final MenuInflater getMenuInflater()
	{
        // A new inflater is built on each call, bound to the context view's context.
        return new ActionMenuInflater(contextView.getContext());
    }

    @Override
    public final CharSequence getSubtitle()
	{
        return contextView.getSubtitle();
    }

    @Override
    public final CharSequence getTitle()
	{
        return contextView.getTitle();
    }

    @Override
    public final void invalidate()
	{
        callback.onPrepare(this, menu);
    }

    @Override
    public final boolean onItemSelected(ActionMenu menu, MenuItem item)
	{
        // Requires the wrapper's wrapped object to be an ActionCallback, or the cast throws
        // ClassCastException.
        return ((ActionCallback) callback.wrapped).onItemClicked(this, item);
    }

    @Override
    public final boolean isTitleOptional()
	{
        return contextView.L;
    }

    @Override
    public final void setCustomView(View view)
	{
		contextView.setCustomView(view);
		// Clearing the view with null also drops the weak reference so getCustomView returns null.
		customView = view != null ? new WeakReference<>(view) : null;
    }

    @Override
    public final void setSubtitle(int resId)
	{
        // Resolves the resource to text and goes through the CharSequence overload.
        setSubtitle(context.getString(resId));
    }

    @Override
    public final void onModeChange(ActionMenu menu)
	{
        // The menu is re-prepared before the presenter, if present, is shown.
        invalidate();
        MenuPresenter mPopup = contextView.w;
        if (mPopup != null) {
            mPopup.show();
        }
    }

    @Override
    public final void setSubtitle(CharSequence subtitle)
	{
        contextView.setSubtitle(subtitle);
    }

    @Override
    public final void setTitle(int resId)
	{
        setTitle(context.getString(resId));
    }

    @Override
    public final void setTitle(CharSequence title)
	{
        contextView.setTitle(title);
    }

    @Override
    public final void setTitleOptionalHint(boolean titleOptional)
	{
        // Keeps the inherited hint field in step with what the context view displays.
        titleOptionalHint = titleOptional;
        contextView.setTitleOptional(titleOptional);
    }
}
