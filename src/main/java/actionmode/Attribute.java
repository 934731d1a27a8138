/*
 * Declares callbacks for when an action view is expanded or collapsed.
 */
package actionmode;

public interface Attribute
{
    void onActionViewExpanded();
    
    void onActionViewCollapsed();
}
