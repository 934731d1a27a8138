/*
 * Hosts a full-screen dialog that shows one child fragment in the action container and relabels
 * its three bottom buttons from whichever fragment is on top. The fragment classes come from the
 * "fragmentClasses" argument. The first class is added in onViewCreated without a back-stack
 * entry. On a fresh start, onCreate stacks any later classes as back-stack replacements. A
 * back-stack listener registered in onCreate keeps the buttons in step with the top fragment, and
 * onCancel unregisters it and empties the stack. A back press goes first to the current fragment,
 * then pops one child entry.
 */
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

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.actions.Callback;
import app.logging.Log2;

import java.util.List;
import java.util.logging.Level;

public class ActionDialogFragment extends DialogFragment implements FragmentManager.OnBackStackChangedListener, View.OnClickListener {
    /**
     * Position in the "fragmentClasses" array of the fragment added first, with no back-stack
     * entry.
     */
    public static final int DEFAULT_INDEX = 0;

    /*** Instantiates the named fragment class and hands it this dialog's arguments; returns null if that fails */
    public final Fragment createFragment(String className) {
        final Fragment fragment;
        try {
            // Needs a public no-argument constructor; an unknown class, a missing constructor or a
            // class that is not a Fragment is logged and gives null.
            fragment = (Fragment) Class.forName(className).newInstance();
        } catch (Exception exception) {
            Log2.log(Level.SEVERE, "q0", "Failed to create fragment", exception);
            return null;
        }
        // Every child receives the dialog's own Bundle, so it can read "title", "subtitle" and
        // "fsIndex" directly.
        fragment.setArguments(getArguments());
        return fragment;
    }

    /**
     * Set in onCreateView and null before then, which is why populateButtons checks firstButton
     * first.
     */
    public Button firstButton, secondButton, thirdButton;

    /**
     * Shows the dialog over the activity with one fragment of the class, which gets the title,
     * the message as subtitle and the volume slot as its arguments.
     */
    public static ActionDialogFragment startPrompt(Class fragmentClass, String title, String message,
            int fsIndex, FragmentActivity activity) {
        final Bundle args = new Bundle(4);
        args.putStringArray("fragmentClasses", new String[]{fragmentClass.getName()});
        args.putString("title", title);
        args.putString("subtitle", message);
        args.putInt("fsIndex", fsIndex);
        final ActionDialogFragment dialog = new ActionDialogFragment();
        dialog.setArguments(args);
        // The single class in the array means onCreate stacks nothing; onViewCreated later adds
        // the fragment and labels the buttons.
        dialog.show(activity.getSupportFragmentManager(), "prompt");
        return dialog;
    }

    @Override
    public final void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        final FragmentManager fm = getChildFragmentManager();
        // On recreation the child fragment manager restores its own fragments and back stack, so
        // new fragments are built only on a fresh start.
        if (savedState == null) {
            final Bundle arguments = getArguments();
            final String[] fragmentClasses = arguments.getStringArray("fragmentClasses");
            if (fragmentClasses.length > 1) {
                final FragmentTransaction transaction = fm.beginTransaction();
                Fragment fragment = null;
                // Index 0 is left for onViewCreated. Each later class replaces the previous one
                // and pushes an entry named by its provider tag. For example, with three classes,
                // entries for classes 1 and 2 are pushed and class 2 ends up in the container.
                for (int i = 1; i < fragmentClasses.length; ++i) {
                    fragment = createFragment(fragmentClasses[i]);
                    final String tag = (fragment instanceof DialogActionsProvider) ?
                        ((DialogActionsProvider)fragment).getProviderTag() : null;
                    transaction.replace(R.id.action_view_container, fragment, tag);
                    transaction.addToBackStack(tag);
                }
                transaction.commit();
                // onCreate runs before onCreateView, so the button fields are still null here and
                // this call changes nothing then; the listener added below relabels the buttons on
                // later back-stack changes.
                populateButtons(fragment, getContext());
            }
        }
        // Added here and removed again in onCancel.
        fm.addOnBackStackChangedListener(this);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.dialog_pane_layout, container, false);
        final Toolbar toolbar = rootView.findViewById(R.id.action_bar);
        toolbar.setNavigationOnClickListener(new Callback(5, this));
        (firstButton = rootView.findViewById(android.R.id.button1)).setOnClickListener(this);
        (secondButton = rootView.findViewById(android.R.id.button2)).setOnClickListener(this);
        (thirdButton = rootView.findViewById(android.R.id.button3)).setOnClickListener(this);
        // Inflated without attaching; the dialog fragment places the view itself.
        return rootView;
    }

    @Override
    public final void onViewCreated(View rootView, Bundle savedInstanceState) {
        final FragmentManager fm = getChildFragmentManager();
        final List activeFragments;
        final Fragment current;
        // An empty child list means a first show, so the default class is created. Otherwise the
        // last fragment in getFragments is taken as the current one.
        if ((activeFragments = fm.getFragments()).isEmpty()) {
            final String[] fragmentClasses = getArguments().getStringArray("fragmentClasses");
            final FragmentTransaction transaction;
            (transaction = fm.beginTransaction())
                    .add(R.id.action_view_container, current = createFragment(fragmentClasses[DEFAULT_INDEX]),
                            (current instanceof DialogActionsProvider) ?
                                    ((DialogActionsProvider)current).getProviderTag() : null);
            // commit right away, keeping the transaction off the back stack
            transaction.commitNow();
            // With more than one class the stacked fragments came from onCreate, so only a lone
            // default fragment labels the buttons here.
            if (fragmentClasses.length == 1) populateButtons(current, getContext());
        } else {
            populateButtons((Fragment) activeFragments.get(activeFragments.size() - 1), getContext());
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        final Window w;
        final WindowManager.LayoutParams attr;
        (attr = (w = requireDialog().getWindow()).getAttributes()).width = attr.height = WindowManager.LayoutParams.MATCH_PARENT;
        w.setAttributes(attr);
    }

    /**
     * After every push or pop, the fragment now in the container supplies the button labels.
     */
    @Override
    public final void onBackStackChanged() { populateButtons(getChildFragmentManager().findFragmentById(R.id.action_view_container), getContext()); }

    @Override
    public final void onCancel(DialogInterface dialog) {
        final FragmentManager fm = getChildFragmentManager();
        // Removed before popping so the pops below no longer reach populateButtons.
        fm.removeOnBackStackChangedListener(this);
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, leaving only the fragment
        // added without one.
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        final BackPressDialog dialog = new BackPressDialog(this, requireActivity(), getTheme());
        dialog.getDelegate().requestWindowFeature(1);
        return dialog;
    }

    @Override
    public final void onClick(View v) {
        // Only a DialogActionsProvider in the container reacts; any other fragment ignores the
        // click.
        final Fragment fragment = getChildFragmentManager().findFragmentById(R.id.action_view_container);
        if (fragment instanceof DialogActionsProvider) {
            final DialogActionsProvider dialog = ((DialogActionsProvider) fragment);
            switch (v.getId()) {
                case android.R.id.button1:
                case android.R.id.button2:
                case android.R.id.button3:
                    dialog.setDialog(this);
                    break;
                default:
                    // Only the three button ids were given this listener in onCreateView, so any
                    // other id is rejected.
                    throw new IllegalArgumentException("Bad button id: " + v.getId());
            }
        }
    }

    /**
     * Hides all three buttons, then shows and labels one per DialogAction in order. Two actions
     * show button1 and button2 and leave button3 gone. Nothing changes for a non-provider fragment
     * or before the view exists.
     */
    public final void populateButtons(Fragment fragment, Context context) {
        if (fragment instanceof DialogActionsProvider && firstButton != null) {
            final DialogActionsProvider provider = ((DialogActionsProvider)fragment);
            final DialogAction[] buttons = provider.getButtons(context);
            firstButton.setVisibility(View.GONE);
            secondButton.setVisibility(View.GONE);
            thirdButton.setVisibility(View.GONE);
            int index = 0;
            for (DialogAction action : buttons) {
                final Button button = index == 0 ? firstButton : index == 1 ? secondButton : thirdButton;
                ++index;
                button.setVisibility(View.VISIBLE);
                button.setText(action.label);
            }
        }
    }

    /**
     * Returns true when handled: first if the container's fragment consumes the press, then if one
     * child back-stack entry could be popped. Returns false once only the default fragment is
     * left.
     */
    public final boolean onBackPressed() {
        final FragmentManager fm = getChildFragmentManager();
        final Fragment transientFragment = fm.findFragmentById(R.id.action_view_container);
        if (transientFragment instanceof BackPressHandler && ((BackPressHandler) transientFragment).onBackPressed()) {
            return true;
        }
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
            return true;
        }
        return false;
    }
}
