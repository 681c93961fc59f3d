/*
 * Builds an AppInstanceIdProvider from the module, using SharedPreferences taken from a second
 * provider. get() passes both stored references to provideInstance, which resolves the preferences
 * and hands them to proxyProvideAppInstanceIdProvider; that calls the module and fails fast on a
 * null result. Nothing is cached here, so each get() asks prefsProvider again and calls the module
 * again.
 */
package ru.velrevik.boxprinter.di.modules;

import android.content.SharedPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.velrevik.boxprinter.infrastructure.AppInstanceIdProvider;

public final class InfrastructureModule_ProvideAppInstanceIdProviderFactory implements Factory<AppInstanceIdProvider> {
  private final InfrastructureModule module;

  private final Provider<SharedPreferences> prefsProvider;

  public InfrastructureModule_ProvideAppInstanceIdProviderFactory(InfrastructureModule module,
      Provider<SharedPreferences> prefsProvider) {
    this.module = module;
    this.prefsProvider = prefsProvider;
  }

  @Override
  public AppInstanceIdProvider get() {
    return provideInstance(module, prefsProvider);
  }

  public static AppInstanceIdProvider provideInstance(InfrastructureModule module,
      Provider<SharedPreferences> prefsProvider) {
    // prefsProvider.get() runs on every call, so whether the same SharedPreferences object is
    // reused depends on that provider alone.
    return proxyProvideAppInstanceIdProvider(module, prefsProvider.get());
  }

  public static InfrastructureModule_ProvideAppInstanceIdProviderFactory create(
      InfrastructureModule module, Provider<SharedPreferences> prefsProvider) {
    return new InfrastructureModule_ProvideAppInstanceIdProviderFactory(module, prefsProvider);
  }

  public static AppInstanceIdProvider proxyProvideAppInstanceIdProvider(
      InfrastructureModule instance, SharedPreferences prefs) {
    return Preconditions.checkNotNull(
        instance.provideAppInstanceIdProvider(prefs),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
