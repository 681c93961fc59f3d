/*
 * Builds a StatusInteractor for Dagger by passing the StatusModule's provideStatusInteractor
 * method seven dependencies, each taken from its own Provider. create or the constructor only
 * stores the module and the providers; nothing is resolved until get runs. get passes the stored
 * fields to the static provideInstance, which calls get on every provider and hands the results to
 * proxyProvideStatusInteractor. That method calls the module and rejects a null result.
 */
package ru.velrevik.boxprinter.di.modules;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.velrevik.boxprinter.application.status.StatusInteractor;
import ru.velrevik.boxprinter.domain.LabelPrinterService;
import ru.velrevik.boxprinter.domain.auth.DeviceRegistrationService;
import ru.velrevik.boxprinter.infrastructure.AppInstanceIdProvider;
import ru.velrevik.boxprinter.infrastructure.api.ConnectionProvider;
import ru.velrevik.boxprinter.infrastructure.api.HttpAppVersionChecker;
import ru.velrevik.gprinter.di.PrinterComponent;

public final class StatusModule_ProvideStatusInteractorFactory implements Factory<StatusInteractor> {
  /**
   * The module whose provideStatusInteractor method builds the interactor; this class adds no
   * construction logic of its own.
   */
  private final StatusModule module;

  private final Provider<Context> contextProvider;

  private final Provider<PrinterComponent> printerComponentProvider;

  private final Provider<LabelPrinterService> labelPrinterServiceProvider;

  private final Provider<AppInstanceIdProvider> appInstanceIdProvider;

  private final Provider<ConnectionProvider> connectionProvider;

  private final Provider<HttpAppVersionChecker> appVersionCheckerProvider;

  private final Provider<DeviceRegistrationService> deviceRegistrationServiceProvider;

  public StatusModule_ProvideStatusInteractorFactory(StatusModule module,
      Provider<Context> contextProvider, Provider<PrinterComponent> printerComponentProvider,
      Provider<LabelPrinterService> labelPrinterServiceProvider,
      Provider<AppInstanceIdProvider> appInstanceIdProvider,
      Provider<ConnectionProvider> connectionProvider,
      Provider<HttpAppVersionChecker> appVersionCheckerProvider,
      Provider<DeviceRegistrationService> deviceRegistrationServiceProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.printerComponentProvider = printerComponentProvider;
    this.labelPrinterServiceProvider = labelPrinterServiceProvider;
    this.appInstanceIdProvider = appInstanceIdProvider;
    this.connectionProvider = connectionProvider;
    this.appVersionCheckerProvider = appVersionCheckerProvider;
    this.deviceRegistrationServiceProvider = deviceRegistrationServiceProvider;
  }

  /**
   * Holds no cached instance, so each call resolves all seven providers again and calls the module
   * again; whether callers share one interactor depends on the module method and the providers
   * passed in.
   */
  @Override
  public StatusInteractor get() {
    return provideInstance(
        module,
        contextProvider,
        printerComponentProvider,
        labelPrinterServiceProvider,
        appInstanceIdProvider,
        connectionProvider,
        appVersionCheckerProvider,
        deviceRegistrationServiceProvider);
  }

  public static StatusInteractor provideInstance(StatusModule module,
      Provider<Context> contextProvider, Provider<PrinterComponent> printerComponentProvider,
      Provider<LabelPrinterService> labelPrinterServiceProvider,
      Provider<AppInstanceIdProvider> appInstanceIdProvider,
      Provider<ConnectionProvider> connectionProvider,
      Provider<HttpAppVersionChecker> appVersionCheckerProvider,
      Provider<DeviceRegistrationService> deviceRegistrationServiceProvider) {
    // Java evaluates arguments left to right, so the providers resolve in the order context,
    // printer component, label printer service, instance id, connection, version checker, then
    // device registration. If any get throws, the later providers are not resolved and the module
    // method is never called.
    return proxyProvideStatusInteractor(module, contextProvider.get(), printerComponentProvider.get(), labelPrinterServiceProvider.get(), appInstanceIdProvider.get(), connectionProvider.get(), appVersionCheckerProvider.get(), deviceRegistrationServiceProvider.get());
  }

  public static StatusModule_ProvideStatusInteractorFactory create(StatusModule module,
      Provider<Context> contextProvider, Provider<PrinterComponent> printerComponentProvider,
      Provider<LabelPrinterService> labelPrinterServiceProvider,
      Provider<AppInstanceIdProvider> appInstanceIdProvider,
      Provider<ConnectionProvider> connectionProvider,
      Provider<HttpAppVersionChecker> appVersionCheckerProvider,
      Provider<DeviceRegistrationService> deviceRegistrationServiceProvider) {
    // Only wraps the arguments; no provider is called here, so building the graph does not create
    // any dependency.
    return new StatusModule_ProvideStatusInteractorFactory(module, contextProvider, printerComponentProvider, labelPrinterServiceProvider, appInstanceIdProvider, connectionProvider, appVersionCheckerProvider, deviceRegistrationServiceProvider);
  }

  public static StatusInteractor proxyProvideStatusInteractor(StatusModule instance,
      Context context, PrinterComponent printer, LabelPrinterService labelPrinterService,
      AppInstanceIdProvider appInstanceIdProvider, ConnectionProvider connectionProvider,
      HttpAppVersionChecker appVersionChecker,
      DeviceRegistrationService deviceRegistrationService) {
    // If provideStatusInteractor returns null, checkNotNull throws a NullPointerException with
    // this message, so get never hands out a null interactor.
    return Preconditions.checkNotNull(instance.provideStatusInteractor(context, printer, labelPrinterService, appInstanceIdProvider, connectionProvider, appVersionChecker, deviceRegistrationService), "Cannot return null from a non-@Nullable @Provides method");
  }
}
