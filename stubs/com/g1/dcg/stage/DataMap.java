// Stand-in for the data flow engine's row type.
package com.g1.dcg.stage;

import java.util.HashMap;

/**
 * One data row: field name to value.
 */
public class DataMap extends HashMap<String, Object> {
}
