package app.browser;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;

import app.callbacks.Callback;
import app.log.Log2;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * A full-screen dialog stacking fragments named in "fragmentClasses". Entry 0 is the base content,
 * and later entries are pushed onto the back stack. The buttons follow the top fragment.
 */
public class ActionDialogFragment extends androidx.fragment.app.m_2 implements androidx.fragment.app.E_2, View.OnClickListener {
    public static final int DEFAULT_INDEX = 0;

    /*** Instantiates the named fragment class and hands it this dialog's arguments; returns null if that fails */
    public final androidx.fragment.app.q_2 createFragment(String className) {
        final androidx.fragment.app.q_2 fragment;
        try {
            fragment = (androidx.fragment.app.q_2) Class.forName(className).newInstance();
        } catch (Exception exception) {
            Log2.log(Level.SEVERE, "q0", "Failed to create fragment", exception);
            return null;
        }
        fragment.t0(y);
        return fragment;
    }

    public Button firstButton, secondButton, thirdButton;

    @Override
    public final void onCreate(Bundle savedState) {
        W = true;
        final androidx.fragment.app.H_2 fm = I();
        // Only on first creation, so restored state does not push the same fragments again.
        if (savedState == null) {
            final Bundle arguments = y;
            final String[] fragmentClasses = arguments.getStringArray("fragmentClasses");
            // Entries from 1 on are each added under their provider tag. Entry 0 is added in
            // onViewCreated.
            if (fragmentClasses.length > 1) {
                final androidx.fragment.app.a_2 transaction = new androidx.fragment.app.a_2(fm);
                androidx.fragment.app.q_2 fragment = null;
                for (int i = 1; i < fragmentClasses.length; ++i) {
                    fragment = createFragment(fragmentClasses[i]);
                    final String tag = (fragment instanceof DialogActionsProvider) ?
                        ((DialogActionsProvider)fragment).getTag() : null;
                    transaction.i(R.id.action_view_container, fragment, tag);
                    transaction.c(tag);
                }
                transaction.e(false);
                // Buttons come from the last fragment pushed.
                populateButtons(fragment, J());
            }
        }
        // Added to fm.l here and removed again in onCancel.
        if (fm.l == null) fm.l = new ArrayList<>();
        fm.l.add(this);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.dialog_pane_layout, container, false);
        final Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.actionbar);
        toolbar.setNavigationOnClickListener(new Callback(5, this));
        (firstButton = (Button) rootView.findViewById(android.R.id.button1)).setOnClickListener(this);
        (secondButton = (Button) rootView.findViewById(android.R.id.button2)).setOnClickListener(this);
        (thirdButton = (Button) rootView.findViewById(android.R.id.button3)).setOnClickListener(this);
        return rootView;
    }

    @Override
    public final void onViewCreated(View rootView, Bundle savedInstanceState) {
        final androidx.fragment.app.H_2 fm = I();
        final List activeFragments;
        final androidx.fragment.app.q_2 current;
        // The base fragment is added only while the container's manager holds no fragments.
        if ((activeFragments = fm.c.k()).isEmpty()) {
            final String[] fragmentClasses = y.getStringArray("fragmentClasses");
            final androidx.fragment.app.a_2 transaction;
            (transaction = new androidx.fragment.app.a_2(fm))
                    .f(R.id.action_view_container, current = createFragment(fragmentClasses[DEFAULT_INDEX]),
                            (current instanceof DialogActionsProvider) ?
                                    ((DialogActionsProvider)current).getTag() : null, 1);
            // commit right away, keeping the transaction off the back stack
            if (transaction.g) {
                throw new IllegalStateException("This transaction is already being added to the back stack");
            }
            transaction.h = false;
            transaction.q.y(transaction, false);
            // With a single class, onCreate set no buttons, so they are set here.
            if (fragmentClasses.length == 1) populateButtons(current, J());
        } else {
            // After recreation, buttons follow the last active fragment.
            populateButtons((androidx.fragment.app.q_2) activeFragments.get(activeFragments.size() - 1), J());
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        final Window w;
        final WindowManager.LayoutParams attr;
        (attr = (w = ((e.D_2)z0).getWindow()).getAttributes()).width = attr.height = WindowManager.LayoutParams.MATCH_PARENT;
        w.setAttributes(attr);
    }

    @Override
    public final void onBackStackChanged() { populateButtons(I().A(R.id.action_view_container), J()); }

    @Override
    public final void onCancel(DialogInterface dialog) {
        final androidx.fragment.app.H_2 fm = I();
        final ArrayList l = fm.l;
        if (l != null) l.remove(this);
        fm.O(R.id.action_view_container, false);
    }

    @Override
    public final Dialog onCreateDialog() {
        final ActionDialog dialog = new ActionDialog(this, H(), t0_3);
        dialog.d().f(1);
        return dialog;
    }

    @Override
    public final void onClick(View v) {
        final androidx.fragment.app.q_2 fragment = I().A(R.id.action_view_container);
        if (fragment instanceof DialogActionsProvider) {
            final DialogActionsProvider dialog = ((DialogActionsProvider) fragment);
            // All three buttons hand this dialog to the provider. Any other id throws.
            switch (v.getId()) {
                case android.R.id.button1:
                case android.R.id.button2:
                case android.R.id.button3:
                    dialog.setDialog(this);
                    break;
                default:
                    throw new IllegalArgumentException("Bad button id: " + v.getId());
            }
        }
    }

    public final void populateButtons(androidx.fragment.app.q_2 fragment, Context context) {
        // Non-provider fragments leave the buttons as they are. For providers, all three buttons
        // are hidden first, so an empty action list shows none.
        if (fragment instanceof DialogActionsProvider) {
            final DialogActionsProvider provider = ((DialogActionsProvider)fragment);
            final DialogAction[] buttons = provider.getButtons(context);
            firstButton.setVisibility(View.GONE);
            secondButton.setVisibility(View.GONE);
            thirdButton.setVisibility(View.GONE);
            for (DialogAction action : buttons) {
                final Button button = thirdButton;
                button.setVisibility(View.VISIBLE);
                button.setText(action.label);
            }
        }
    }

    /**
     * Back is handled in order: the top fragment's handler, then popping one back-stack entry.
     * Otherwise it returns false so the dialog can close.
     */
    public final boolean onBackPressed() {
        final androidx.fragment.app.H_2 fm = I();
        final androidx.fragment.app.q_2 transientFragment = fm.A(R.id.action_view_container);
        if (transientFragment instanceof BackPressHandler && ((BackPressHandler) transientFragment).onBackPressed()) {
            return true;
        }
        final ArrayList backStack = fm.d;
        if ((backStack != null ? backStack.size() : 0) > 0) {
            fm.v(new androidx.fragment.app.G_2(fm, -1, 0), false);
            return true;
        }
        return false;
    }
}
