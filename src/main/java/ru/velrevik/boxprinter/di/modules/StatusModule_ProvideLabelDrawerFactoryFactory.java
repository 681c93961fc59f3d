/*
 * Builds the LabelDrawerFactory from an Android Context via the module. get() forwards to
 * provideInstance, which resolves the Context and calls proxyProvideLabelDrawerFactory; that
 * invokes the module and throws NullPointerException when it returns null.
 */
package ru.velrevik.boxprinter.di.modules;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.velrevik.boxprinter.domain.drawing.LabelDrawerFactory;

public final class StatusModule_ProvideLabelDrawerFactoryFactory implements Factory<LabelDrawerFactory> {
  private final StatusModule module;

  /**
   * Asked once per get(); this class keeps neither the Context nor the built LabelDrawerFactory.
   */
  private final Provider<Context> contextProvider;

  public StatusModule_ProvideLabelDrawerFactoryFactory(StatusModule module,
      Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public LabelDrawerFactory get() {
    return provideInstance(module, contextProvider);
  }

  public static LabelDrawerFactory provideInstance(StatusModule module,
      Provider<Context> contextProvider) {
    return proxyProvideLabelDrawerFactory(module, contextProvider.get());
  }

  public static StatusModule_ProvideLabelDrawerFactoryFactory create(StatusModule module,
      Provider<Context> contextProvider) {
    return new StatusModule_ProvideLabelDrawerFactoryFactory(module, contextProvider);
  }

  /**
   * The parameter is named appContext, but it receives whatever the Context provider returns;
   * nothing here converts it.
   */
  public static LabelDrawerFactory proxyProvideLabelDrawerFactory(StatusModule instance,
      Context appContext) {
    return Preconditions.checkNotNull(
        instance.provideLabelDrawerFactory(appContext),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
