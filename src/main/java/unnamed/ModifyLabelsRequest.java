/*
 * Holds two lists of label ids, one to add and one to remove, as annotated fields of a
 * DelegatingElement. Each setter stores the list it is given and returns this, so calls can be
 * chained. set and clone call the superclass and cast the result back to this type.
 */
package unnamed;

import java.util.List;

public final class ModifyLabelsRequest extends DelegatingElement {
  @ColumnName
  private List<String> addLabelIds;

  public ModifyLabelsRequest setAddLabelIds(List<String> addLabelIds) {
    this.addLabelIds = addLabelIds;
    return this;
  }

  @ColumnName
  private List<String> removeLabelIds;

  public ModifyLabelsRequest setRemoveLabelIds(List<String> removeLabelIds) {
    this.removeLabelIds = removeLabelIds;
    return this;
  }

  @Override
  public ModifyLabelsRequest set(String fieldName, Object value) {
    return (ModifyLabelsRequest) super.set(fieldName, value);
  }

  @Override
  public ModifyLabelsRequest clone() {
    return (ModifyLabelsRequest) super.clone();
  }
}
