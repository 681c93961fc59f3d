/*
 * Builds the DeviceRegistrationService from an EventBus, a ConnectionProvider, a
 * LabelPrinterService and an AuthenticationService via the module. The four providers are stored
 * at construction, and each get() resolves all of them through provideInstance. The results go to
 * proxyProvideDeviceRegistrationService, which calls the module and throws NullPointerException on
 * a null result. The LabelPrinterService and AuthenticationService factories in this package also
 * need a ConnectionProvider, so one get() here can ask for a ConnectionProvider more than once.
 */
package ru.velrevik.boxprinter.di.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.velrevik.boxprinter.domain.LabelPrinterService;
import ru.velrevik.boxprinter.domain.auth.AuthenticationService;
import ru.velrevik.boxprinter.domain.auth.DeviceRegistrationService;
import ru.velrevik.boxprinter.infrastructure.api.ConnectionProvider;
import ru.velrevik.gprinter.infrastructure.EventBus;

public final class StatusModule_ProvideDeviceRegistrationServiceFactory implements Factory<DeviceRegistrationService> {
  private final StatusModule module;

  /**
   * Providers are held instead of values, so nothing is built until get(); each one is asked
   * exactly once per get().
   */
  private final Provider<EventBus> busProvider;

  private final Provider<ConnectionProvider> connectionProvider;

  private final Provider<LabelPrinterService> labelPrinterServiceProvider;

  private final Provider<AuthenticationService> authenticationServiceProvider;

  public StatusModule_ProvideDeviceRegistrationServiceFactory(StatusModule module,
      Provider<EventBus> busProvider, Provider<ConnectionProvider> connectionProvider,
      Provider<LabelPrinterService> labelPrinterServiceProvider,
      Provider<AuthenticationService> authenticationServiceProvider) {
    this.module = module;
    this.busProvider = busProvider;
    this.connectionProvider = connectionProvider;
    this.labelPrinterServiceProvider = labelPrinterServiceProvider;
    this.authenticationServiceProvider = authenticationServiceProvider;
  }

  @Override
  public DeviceRegistrationService get() {
    return provideInstance(module, busProvider, connectionProvider, labelPrinterServiceProvider, authenticationServiceProvider);
  }

  public static DeviceRegistrationService provideInstance(StatusModule module,
      Provider<EventBus> busProvider, Provider<ConnectionProvider> connectionProvider,
      Provider<LabelPrinterService> labelPrinterServiceProvider,
      Provider<AuthenticationService> authenticationServiceProvider) {
    // Java evaluates arguments left to right, so the providers are resolved in the order bus,
    // connection, label printer service, authentication service. An exception from any of them
    // stops the rest from being resolved and keeps the module from being called.
    return proxyProvideDeviceRegistrationService(module, busProvider.get(), connectionProvider.get(), labelPrinterServiceProvider.get(), authenticationServiceProvider.get());
  }

  public static StatusModule_ProvideDeviceRegistrationServiceFactory create(StatusModule module,
      Provider<EventBus> busProvider, Provider<ConnectionProvider> connectionProvider,
      Provider<LabelPrinterService> labelPrinterServiceProvider,
      Provider<AuthenticationService> authenticationServiceProvider) {
    return new StatusModule_ProvideDeviceRegistrationServiceFactory(module, busProvider, connectionProvider, labelPrinterServiceProvider, authenticationServiceProvider);
  }

  public static DeviceRegistrationService proxyProvideDeviceRegistrationService(StatusModule instance,
      EventBus bus, ConnectionProvider connectionProvider, LabelPrinterService labelPrinterService,
      AuthenticationService authenticationService) {
    return Preconditions.checkNotNull(
        instance.provideDeviceRegistrationService(bus, connectionProvider, labelPrinterService, authenticationService),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
