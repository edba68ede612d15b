/*
 * String HashSet whose contains check ignores case by scanning every element; the argument must be
 * a non-null String.
 */
package weldator.com.advancesmsapp.utils;

import java.util.HashSet;

public class CastInsensitiveSet extends HashSet<String> {

    @Override
    public boolean contains(Object o) {

        String str = (String) o;
        for (String item : this) {
            if (str.equalsIgnoreCase(item))
                return true;
        }
        return false;
    }
}
