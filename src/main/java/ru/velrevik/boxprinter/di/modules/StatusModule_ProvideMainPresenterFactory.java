/*
 * Builds the MainPresenter from a StatusInteractor via the module. get() forwards to
 * provideInstance, which resolves the interactor and calls proxyProvideMainPresenter; that invokes
 * the module and turns a null result into a NullPointerException.
 */
package ru.velrevik.boxprinter.di.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.velrevik.boxprinter.application.MainPresenter;
import ru.velrevik.boxprinter.application.status.StatusInteractor;

public final class StatusModule_ProvideMainPresenterFactory implements Factory<MainPresenter> {
  private final StatusModule module;

  /**
   * The interactor is looked up on every get() rather than at construction, so each presenter
   * built here receives whatever the interactor provider returns at that moment. This class caches
   * neither the interactor nor the presenter.
   */
  private final Provider<StatusInteractor> statusInteractorProvider;

  public StatusModule_ProvideMainPresenterFactory(StatusModule module,
      Provider<StatusInteractor> statusInteractorProvider) {
    this.module = module;
    this.statusInteractorProvider = statusInteractorProvider;
  }

  @Override
  public MainPresenter get() {
    return provideInstance(module, statusInteractorProvider);
  }

  public static MainPresenter provideInstance(StatusModule module,
      Provider<StatusInteractor> statusInteractorProvider) {
    return proxyProvideMainPresenter(module, statusInteractorProvider.get());
  }

  public static StatusModule_ProvideMainPresenterFactory create(StatusModule module,
      Provider<StatusInteractor> statusInteractorProvider) {
    return new StatusModule_ProvideMainPresenterFactory(module, statusInteractorProvider);
  }

  public static MainPresenter proxyProvideMainPresenter(StatusModule instance,
      StatusInteractor statusInteractor) {
    return Preconditions.checkNotNull(
        instance.provideMainPresenter(statusInteractor),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
