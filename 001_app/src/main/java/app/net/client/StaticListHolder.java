/*
 * Empty marker type; a non-null instance enables RetrofitFactory's client configuration.
 */
package app.net.client;

import java.util.ArrayList;

public class StaticListHolder {

  static {
    new ArrayList<>();
  }
}
