package app.inject;

import com.google.firebase.inject.Provider;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 用来注册Provider的类。
 */
public class ProviderRegistry {
  /**
   * 用来保存Provider的容器。
   */
  private final Map providers = new HashMap<>();

  /**
   * ProviderRegistry的构造函数。
   * 用来根据Set集合来遍历所有ProviderEntry，依次调用它的getProvider()方法以及
   * getType()方法，最终保存到HashMap集合中。
   * @param providerSet ProviderEntry对象的Set集合。
   */
  public ProviderRegistry(Set providerSet) {
    //遍历所有ProviderEntry，依次获取它的Provider对象，
    // 以及ProviderEntry对象所代表的依赖项的类型，
    // 然后保存到providers容器中。
    for (ProviderEntry entry : (Set<ProviderEntry>) providerSet) {
      // 最终将放入到providers这个map容器中，依赖对象类型的Class作为key，
      // 而Provider作为value。
      providers.put(entry.getType(), entry.getProvider());
    }
  }

  /**
   * Provider实体类。
   */
  public static class ProviderEntry {
    /**
     * Used as the registry's map key. Entries with an equal type overwrite each other, and which
     * provider remains depends on the set's iteration order.
     */
    private final Class type;
    /**
     * Stored as given; no null check is made here or in the registry.
     */
    private final Provider provider;

    /**
     * 创建ProviderEntry实体类。
     * @param type 类型。
     * @param provider Provider对象。
     */
    public ProviderEntry(Class type, Provider provider) {
      this.type = type;
      this.provider = provider;
    }
    /**
     * 获取提供者Provider实例。
     * @return 提供者对象。
     */
    final Provider getProvider() {
      return provider;
    }
    /**
     * 获取类型。
     * @return 类型Class对象。
     */
     final Class getType() {
      return type;
    }
  }
}
