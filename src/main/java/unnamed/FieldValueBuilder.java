/*
 * Collects values for one target object, grouped per reflected Field, and applyAll writes each
 * group into its field as an array. The first value added for a field fixes that group's element
 * type, and every later value for the field must come with the same Class.
 */
package unnamed;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

public final class FieldValueBuilder {
  private final Map<String, TypedValueList> namedValues = MapFactory.create();
  private final Map<Field, TypedValueList> fieldValues = MapFactory.create();
  private final Object target;

  public FieldValueBuilder(Object target) {
    this.target = target;
  }

  public void addFieldValue(Field field, Class<?> elementType, Object value) {
    TypedValueList values = fieldValues.get(field);
    if (values == null) {
      // The first call for a field sets its element type; later calls must pass the same Class or
      // add fails its precondition.
      values = new TypedValueList(elementType);
      fieldValues.put(field, values);
    }

    values.add(elementType, value);
  }

  @SuppressWarnings("unchecked")
  public void applyAll() {
    for (Map.Entry<String, TypedValueList> entry : namedValues.entrySet()) {
      ((Map<String, Object>) target).put(entry.getKey(), entry.getValue().toTypedArray());
    }

    for (Map.Entry<Field, TypedValueList> entry : fieldValues.entrySet()) {
      // Each field is set once, with the array built from all of its collected values.
      FieldInfo.setFieldValue(entry.getKey(), target, entry.getValue().toTypedArray());
    }
  }

  static class TypedValueList {
    final ArrayList<Object> items = new ArrayList<Object>();
    final Class<?> elementType;

    TypedValueList(Class<?> elementType) {
      this.elementType = elementType;
    }

    void add(Class<?> type, Object value) {
      // Class objects are compared by identity, so a subclass or a primitive counterpart such as
      // int.class against Integer.class is rejected.
      Preconditions.checkArgument(type == elementType);
      items.add(value);
    }

    Object toTypedArray() {
      return ListConversions.toArray(items, elementType);
    }
  }
}
