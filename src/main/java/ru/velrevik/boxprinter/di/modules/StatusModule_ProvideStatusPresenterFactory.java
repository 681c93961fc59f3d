/*
 * Builds a StatusPresenter for Dagger from the StatusModule's provideStatusPresenter method, using
 * a PrinterComponent and a StatusInteractor taken from stored providers. Both providers are
 * resolved only inside get, first the component and then the interactor. The module's result is
 * checked for null before it is returned.
 */
package ru.velrevik.boxprinter.di.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.velrevik.boxprinter.application.status.StatusInteractor;
import ru.velrevik.boxprinter.application.status.StatusPresenter;
import ru.velrevik.gprinter.di.PrinterComponent;

public final class StatusModule_ProvideStatusPresenterFactory implements Factory<StatusPresenter> {
  private final StatusModule module;

  private final Provider<PrinterComponent> printerComponentProvider;

  private final Provider<StatusInteractor> statusInteractorProvider;

  public StatusModule_ProvideStatusPresenterFactory(StatusModule module,
      Provider<PrinterComponent> printerComponentProvider,
      Provider<StatusInteractor> statusInteractorProvider) {
    this.module = module;
    this.printerComponentProvider = printerComponentProvider;
    this.statusInteractorProvider = statusInteractorProvider;
  }

  @Override
  public StatusPresenter get() {
    // Keeps no cached presenter, so each call resolves both providers again and invokes the module
    // again.
    return provideInstance(module, printerComponentProvider, statusInteractorProvider);
  }

  public static StatusPresenter provideInstance(StatusModule module,
      Provider<PrinterComponent> printerComponentProvider,
      Provider<StatusInteractor> statusInteractorProvider) {
    return proxyProvideStatusPresenter(module, printerComponentProvider.get(), statusInteractorProvider.get());
  }

  public static StatusModule_ProvideStatusPresenterFactory create(StatusModule module,
      Provider<PrinterComponent> printerComponentProvider,
      Provider<StatusInteractor> statusInteractorProvider) {
    return new StatusModule_ProvideStatusPresenterFactory(module, printerComponentProvider, statusInteractorProvider);
  }

  public static StatusPresenter proxyProvideStatusPresenter(StatusModule instance,
      PrinterComponent printer, StatusInteractor statusInteractor) {
    // A null from provideStatusPresenter makes checkNotNull throw a NullPointerException with this
    // message instead of returning null.
    return Preconditions.checkNotNull(instance.provideStatusPresenter(printer, statusInteractor), "Cannot return null from a non-@Nullable @Provides method");
  }
}
