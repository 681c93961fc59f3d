/*
 * Supplies the module's SharedPreferences to dependency injection: get() goes through
 * provideInstance to proxyProvidePrefs, which calls the module method and rejects a null result.
 */
package ru.velrevik.boxprinter.di.modules;

import android.content.SharedPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ContextModule_ProvidePrefsFactory implements Factory<SharedPreferences> {
  /**
   * Module whose providePrefs() is called again on every get(); the factory keeps no value of its
   * own between calls.
   */
  private final ContextModule module;

  public ContextModule_ProvidePrefsFactory(ContextModule module) {
    this.module = module;
  }

  @Override
  public SharedPreferences get() {
    return provideInstance(module);
  }

  public static SharedPreferences provideInstance(ContextModule module) {
    return proxyProvidePrefs(module);
  }

  public static ContextModule_ProvidePrefsFactory create(ContextModule module) {
    return new ContextModule_ProvidePrefsFactory(module);
  }

  public static SharedPreferences proxyProvidePrefs(ContextModule instance) {
    // A null from providePrefs() raises NullPointerException with this message instead of being
    // handed on to dependents.
    return Preconditions.checkNotNull(instance.providePrefs(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
