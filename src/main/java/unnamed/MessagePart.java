/*
 * Message part record whose fields are tagged @ColumnName and exposed through getters, including a
 * list of nested parts. clone and set delegate to DelegatingElement and only narrow the return
 * type, so calls chain as MessagePart.
 */
package unnamed;

import java.util.List;

public final class MessagePart extends DelegatingElement {

  @Override
  public MessagePart clone() {
    return (MessagePart) super.clone();
  }

  public MessagePartBody getBody() {
    return this.body;
  }

  public String getFilename() {
    return this.filename;
  }

  public List<NameValuePair> getHeaders() {
    return this.headers;
  }

  public String getMimeType() {
    return this.mimeType;
  }

  public List<MessagePart> getParts() {
    return this.parts;
  }

  @Override
  public MessagePart set(String name, Object value) {
    return (MessagePart) super.set(name, value);
  }

  @ColumnName
  private MessagePartBody body;

  @ColumnName
  private String filename;

  @ColumnName
  private List<NameValuePair> headers;

  @ColumnName
  private String mimeType;

  @ColumnName
  private String partId;

  @ColumnName
  private List<MessagePart> parts;
}
