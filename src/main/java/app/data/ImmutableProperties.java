package app.data;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * An immutable mapping of keys to values.
 */
public final class ImmutableProperties
{
	/**
	 * Built from a builder with no entries, so this instance wraps an empty map.
	 */
	public static final ImmutableProperties EMPTY = builder().build();
	
  public static final class Builder
  {
    private HashMap entries = new HashMap();
    
    /**
     * Return the immutable properties object.
     * @return an instance of this class
     * @throws IllegalStateException if build() has already been called
     */
    public ImmutableProperties build()
    {
      // A null map marks a builder whose build has already run.
      if (entries == null) {
        throw new IllegalStateException("cannot call build() twice");
      }
      // The unmodifiable view wraps the builder's map without copying it. Clearing the reference
      // next leaves the builder no way to change that map later.
      ImmutableProperties properties = new ImmutableProperties(Collections.unmodifiableMap(entries));
      entries = null;
      return properties;
    }
  }

  private final Map map;

  public static Builder builder()
  {
    return new Builder();
  }

  public Map getMap()
  {
    return map;
  }
    
  /**
   * True if the key/value pairs in this object are the same as those in {@code other}.
   * @param other another object
   * @return true if it is an {@code ImmutableProperties} with the same pairs, else false
   */
  @Override
  public boolean equals(Object other)
  {
      if (!(other instanceof ImmutableProperties)) {
          return false;
      }
      ImmutableProperties o = (ImmutableProperties) other;
      // Equality and hashCode both delegate to the map, so equal objects always share a hash.
      return this.map.equals(o.map);
  }

  /**
   * Calculate the hash code for the map.
   * @return the hash code for the map.
   */
  @Override
  public int hashCode()
  {
    return this.map.hashCode();
  }
  
  @Override
  public String toString()
  {
    return this.map.toString();
  }
  
  private ImmutableProperties(Map map)
  {
      this.map = map;
  }
}
