/*
 * Handles a menu item click by reflectively calling a stored method on a stored target, passing
 * the clicked item as its only argument.
 */
package actionmode;

import android.view.MenuItem;

import java.lang.reflect.Method;

public final class ReflectiveClickListener implements MenuItem.OnMenuItemClickListener
{
    /**
     * Parameter list for looking up the target method: a single MenuItem.
     */
    public static final Class[] PARAM_TYPES = new Class[] {MenuItem.class};
    public Object target;
    public Method method;

    @Override
    public final boolean onMenuItemClick(MenuItem item)
	{
        try
		{
			final var t = target;
			final var m = method;
            // Only a primitive boolean return is passed through; a method returning void or a
            // Boolean object is invoked and the click is reported as handled.
            if(m.getReturnType() == Boolean.TYPE)
                return (boolean) m.invoke(t, item);
            else
			{
                m.invoke(t, item);
                return true;
            }
        }
        catch(final Exception e)
		{
            // Any reflective failure escapes as an unchecked exception.
            throw new RuntimeException(e);
        }
    }
}
