package isoparse;

import com.lorsalor.iso.FieldId;

import java.lang.reflect.Field;

/**
 * The objects a parse fills: a value goes into each field whose FieldId names its id. boxType is
 * the box whose end ends the parse.
 */
public final class Box {
    public final Object[] targets;
    public int boxType;

    public Box(Object[] targets) {
        this.targets = targets;
    }

    /**
     * Stores value in the fields marked with id that can hold it; returns whether one did.
     */
    public boolean set(int id, Object value) {
        boolean stored = false;
        for (Object target : targets) {
            for (Field field : target.getClass().getDeclaredFields()) {
                FieldId fieldId = field.getAnnotation(FieldId.class);
                if (fieldId == null || fieldId.value() != id || (value != null && !field.getType().isInstance(value))) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    field.set(target, value);
                    stored = true;
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return stored;
    }
}
