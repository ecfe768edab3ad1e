package cl.pelnorex.imserver.model;

public enum UserState {

  
  OFFLINE(0),

  
  ONLINE(1);

  
  
  private final int id;
  
  

  private UserState(int id) {
    this.id = id;
  }
  
  
  

  public final int getId() {
    return id;
  }
  
  
  
  /**
   * Linear search over the constants. An id that matches none returns null.
   */
  public static UserState fromId(int id) {
    for (UserState us: values()) {
      if (us.id == id) {
        return us;
      }
    }
    return null;
  }
  
  
} // enum UserState
