package cl.pelnorex.imserver.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Users keyed by user name. contains() decides which contacts and blocked IDs User.mergeFrom
 * prunes.
 */
public final class UserRegistry implements Iterable<User> {


  /**
   * A list of users, separated by their key (ID).
   */
  private final Map<String,User> users;

  /**
   * Creates an empty user list.
   */
  public UserRegistry() {
    this.users = new HashMap<String,User>();
  }


  
  /**
   * Returns the number of users in this registry.
   */
  public final int count() {
    return users.size();
  }
  
  
  
  /**
   * Returns true if there exists a user with the given ID.
   */
  public final boolean contains(String userId) {
    return users.containsKey(userId);
  }
  
  
  
  /**
   * Returns the user object with the given ID, or null if no
   * such user exists.
   */
  public final User getUser(String userId) {
    return users.get(userId);
  }



  /**
   * Adds a new element to this registry, if not already exists.
   * If the element already exists, then the element is REPLACED
   * with the new object.
   * 
   * @return null if the element was successfully added, or the replaced object.
   */
  public final User add(User user) {
    // The key is the user name at call time, so a later setUserName does not rekey the entry.
    return users.put(user.getUserName(), user);
  }



  /**
   * Returns a new list that contains all of the users in this 
   * registry.
   */
  public final List<User> list() {
    // Returns a copy, unaffected by later adds.
    return new ArrayList<User>(users.values());
  }
  



  /**
   * Returns an iterator over the elements in this collection.
   */
  @Override
  public final Iterator<User> iterator() {
    // Backed by the map, so the order is unspecified.
    return users.values().iterator();
  }



} // class UserRegistry
