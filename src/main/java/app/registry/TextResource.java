/*
 * A final Text that passes its string to the Text constructor.
 */
package app.registry;

import text.Text;

public final class TextResource
extends Text
{
   public TextResource(String text)
   {
      super(text);
   }
}
