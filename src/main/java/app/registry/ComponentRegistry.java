/*
 * Keeps a map from class to concurrent map. registerBinding creates the ComponentType entry on
 * first use and maps Key.INSTANCE to Component.INSTANCE in it, all under a lock on the registry,
 * so repeated calls overwrite the same binding.
 */
package app.registry;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import components.ComponentType;
import events.RegistryListener;
import events.RegistryOwner;
import keys.Key;
import model.Component;

public final class ComponentRegistry
implements RegistryOwner, RegistryListener
{
   public final HashMap components = new HashMap<>();

   public ArrayDeque pending = new ArrayDeque<>();

   public final void registerBinding()
   {
      Component d = Component.INSTANCE;
      Key t = Key.INSTANCE;
      synchronized (this) {
         if ( !this.components.containsKey(ComponentType.class) ) {
            this.components.put(ComponentType.class, new ConcurrentHashMap<>());
         }
         ((ConcurrentHashMap)this.components.get(ComponentType.class)).put(t, d);
      }
   }
}
