/*
 * Declares a field annotation, kept at run time so reflection can read it, that lists
 * TypeDefinition entries, each pairing a string key with a class.
 */
package unnamed;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface TypeDefinitions {
  TypeDefinition[] typeDefinitions();
  
  @Retention(RetentionPolicy.RUNTIME)
  @Target({ElementType.FIELD})
  public @interface TypeDefinition {
    String key();
    
    Class<?> ref();
  }
}
