/*
 * Runtime-visible method annotation naming the JSON key whose string value JsonDataObject.init
 * passes to that method.
 */
package sollerix.lib.db.lib;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JsonMethod
{
    String Name();
}
