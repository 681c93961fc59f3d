/*
 * Builds the HttpAppVersionChecker from a ConnectionProvider via the module. On every get() the
 * ConnectionProvider is pulled from its provider and passed through provideInstance to
 * proxyProvideAppVersionChecker. The module's result is checked for null before it is returned,
 * and no result is kept, so each get() invokes the module again.
 */
package ru.velrevik.boxprinter.di.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.velrevik.boxprinter.infrastructure.api.ConnectionProvider;
import ru.velrevik.boxprinter.infrastructure.api.HttpAppVersionChecker;

public final class StatusModule_ProvideAppVersionCheckerFactory implements Factory<HttpAppVersionChecker> {
  private final StatusModule module;

  /**
   * Held as a provider rather than a ready ConnectionProvider, so the connection object is
   * obtained only when get() runs.
   */
  private final Provider<ConnectionProvider> connectionProvider;

  public StatusModule_ProvideAppVersionCheckerFactory(StatusModule module,
      Provider<ConnectionProvider> connectionProvider) {
    this.module = module;
    this.connectionProvider = connectionProvider;
  }

  @Override
  public HttpAppVersionChecker get() {
    return provideInstance(module, connectionProvider);
  }

  public static HttpAppVersionChecker provideInstance(StatusModule module,
      Provider<ConnectionProvider> connectionProvider) {
    return proxyProvideAppVersionChecker(module, connectionProvider.get());
  }

  public static StatusModule_ProvideAppVersionCheckerFactory create(StatusModule module,
      Provider<ConnectionProvider> connectionProvider) {
    return new StatusModule_ProvideAppVersionCheckerFactory(module, connectionProvider);
  }

  public static HttpAppVersionChecker proxyProvideAppVersionChecker(StatusModule instance,
      ConnectionProvider connectionProvider) {
    return Preconditions.checkNotNull(
        instance.provideAppVersionChecker(connectionProvider),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
