/*
 * Pairs each privacy level with a fixed integer id, and finds the level that has a given id.
 */
package cl.pelnorex.imserver.model;

public enum PrivacyLevel {

  
  NONE(0),

  
  CONTACTS(1),

  
  ALL(2);

  
  
  private final int id;
  
  

  private PrivacyLevel(int id) {
    this.id = id;
  }
  
  
  

  public final int getId() {
    return id;
  }
  
  
  
  public static PrivacyLevel fromId(int id) {
    for (PrivacyLevel ul: values()) {
      if (ul.id == id) {
        return ul;
      }
    }
    // An id that no constant has, such as 3, gives null rather than an exception.
    return null;
  }
  
  
} // enum PrivacyLevel
