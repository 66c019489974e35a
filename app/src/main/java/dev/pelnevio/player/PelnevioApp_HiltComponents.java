/*
 * Declares the Dagger component tree for the app: a singleton root with nested subcomponents for
 * the activity-retained, activity, view-model, fragment, view, view-with-fragment and service
 * scopes. A parent reaches each child through a small builder module that binds the child's
 * Builder to the matching Hilt builder interface, so Hilt's component managers can request a
 * builder and create the child. The root installs AppModule, DatabaseModule, NetworkModule and the
 * worker modules. View models need entries in two places: key modules on the activity-retained
 * component and binds modules on the view-model component.
 */
package dev.pelnevio.player;

import androidx.hilt.work.HiltWrapper_WorkerFactoryModule;

import dagger.Binds;
import dagger.Component;
import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.flags.HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_ActivityModule;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule;
import dagger.hilt.android.internal.managers.HiltWrapper_SavedStateHandleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.android.scopes.ActivityRetainedScoped;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

import dev.pelnevio.player.core.di.AppModule;
import dev.pelnevio.player.core.di.DatabaseModule;
import dev.pelnevio.player.core.di.NetworkModule;
import dev.pelnevio.player.feature.diagnostics.DiagnosticsActivity_GeneratedInjector;
import dev.pelnevio.player.feature.diagnostics.DiagnosticsViewModel_HiltModules;
import dev.pelnevio.player.feature.downloader.DownloadWorker_HiltModule;
import dev.pelnevio.player.feature.player.KioskActivity_GeneratedInjector;
import dev.pelnevio.player.feature.proofofplay.PopWorker_HiltModule;
import dev.pelnevio.player.feature.provisioning.ProvisioningViewModel_HiltModules;
import dev.pelnevio.player.feature.scheduler.ScheduleWorker_HiltModule;
import dev.pelnevio.player.feature.telemetry.TelemetryWorker_HiltModule;

import javax.inject.Singleton;

public final class PelnevioApp_HiltComponents {
  /**
   * The private constructor stops instantiation; the class only groups the nested component and
   * module types.
   */
  private PelnevioApp_HiltComponents() {
  }

  /**
   * A Dagger module for {@link ViewWithFragmentComponent}.
   */
  @dagger.Module(subcomponents = ViewWithFragmentC.class)
  abstract interface ViewWithFragmentCBuilderModule {
    /**
     * Listing ViewWithFragmentC in subcomponents makes it a child of whichever component installs
     * this module, here FragmentC. The binding means a request for
     * ViewWithFragmentComponentBuilder returns this subcomponent's builder.
     */
    @Binds
    ViewWithFragmentComponentBuilder bind(ViewWithFragmentC.Builder builder);
  }

  /**
   * A Dagger module for {@link FragmentComponent}.
   */
  @dagger.Module(subcomponents = FragmentC.class)
  abstract interface FragmentCBuilderModule {
    /**
     * FragmentC's builder is reached through ActivityC, which installs this module, so each
     * fragment component hangs under an activity component.
     */
    @Binds
    FragmentComponentBuilder bind(FragmentC.Builder builder);
  }

  /**
   * A Dagger module for {@link ViewComponent}.
   */
  @dagger.Module(subcomponents = ViewC.class)
  abstract interface ViewCBuilderModule {
    /**
     * Installed in ActivityC, so plain view components are children of the activity component, not
     * of a fragment.
     */
    @Binds
    ViewComponentBuilder bind(ViewC.Builder builder);
  }

  /**
   * A Dagger module for {@link ViewModelComponent}.
   */
  @dagger.Module(subcomponents = ViewModelC.class)
  abstract interface ViewModelCBuilderModule {
    /**
     * Installed in ActivityRetainedC, so view-model components are created under the retained
     * scope rather than under a single activity instance.
     */
    @Binds
    ViewModelComponentBuilder bind(ViewModelC.Builder builder);
  }

  /**
   * A Dagger module for {@link ActivityComponent}.
   */
  @dagger.Module(subcomponents = ActivityC.class)
  abstract interface ActivityCBuilderModule {
    /**
     * Installed in ActivityRetainedC, so a new ActivityC is built from an existing retained
     * component.
     */
    @Binds
    ActivityComponentBuilder bind(ActivityC.Builder builder);
  }

  /**
   * A Dagger module for {@link ActivityRetainedComponent}.
   */
  @dagger.Module(subcomponents = ActivityRetainedC.class)
  abstract interface ActivityRetainedCBuilderModule {
    /**
     * Installed in SingletonC, the only route from the application-wide root to the
     * activity-retained level.
     */
    @Binds
    ActivityRetainedComponentBuilder bind(ActivityRetainedC.Builder builder);
  }

  /**
   * A Dagger module for {@link ServiceComponent}.
   */
  @dagger.Module(subcomponents = ServiceC.class)
  abstract interface ServiceCBuilderModule {
    /**
     * Installed in SingletonC, so service components sit directly under the root and skip the
     * activity levels entirely.
     */
    @Binds
    ServiceComponentBuilder bind(ServiceC.Builder builder);
  }

  @Singleton
  @Component(
      modules = {
          ApplicationContextModule.class,
          AppModule.class,
          DatabaseModule.class,
          NetworkModule.class,
          HiltWrapper_WorkerFactoryModule.class,
          HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class,
          ActivityRetainedCBuilderModule.class,
          ServiceCBuilderModule.class,
          DownloadWorker_HiltModule.class,
          PopWorker_HiltModule.class,
          ScheduleWorker_HiltModule.class,
          TelemetryWorker_HiltModule.class
      }
  )
  public abstract static class SingletonC implements FragmentGetContextFix.FragmentGetContextFixEntryPoint, PelnevioApp_GeneratedInjector,
      SingletonComponent,
      GeneratedComponent,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
      ServiceComponentManager.ServiceComponentBuilderEntryPoint {
  }

  /**
   * No modules are installed here, so services see only bindings inherited from SingletonC.
   */
  @Subcomponent
  public abstract static class ServiceC implements ServiceComponent,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ServiceComponentBuilder {
    }
  }

  @ActivityRetainedScoped
  @Subcomponent(
      modules = {
          ActivityCBuilderModule.class,
          ViewModelCBuilderModule.class,
          HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class,
          HiltWrapper_SavedStateHandleModule.class,
          ProvisioningViewModel_HiltModules.KeyModule.class,
          DiagnosticsViewModel_HiltModules.KeyModule.class
      }
  )
  public abstract static class ActivityRetainedC implements ActivityRetainedComponent,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint,
      ActivityComponentManager.ActivityComponentBuilderEntryPoint, GeneratedComponent {
    // Hilt's retained component manager uses this builder through the binding in
    // ActivityRetainedCBuilderModule.
    @Subcomponent.Builder
    interface Builder extends ActivityRetainedComponentBuilder {
    }
  }

  /**
   * MainActivity, DiagnosticsActivity and KioskActivity receive their members through the three
   * injector interfaces this component extends. The remaining supertypes give Hilt's managers
   * access to the default view-model factories and to the fragment and view builders.
   */
  @Subcomponent(
      modules = {
          FragmentCBuilderModule.class,
          ViewCBuilderModule.class,
          HiltWrapper_ActivityModule.class,
          HiltWrapper_DefaultViewModelFactories_ActivityModule.class
      }
  )
  public abstract static class ActivityC implements ActivityComponent, DefaultViewModelFactories.ActivityEntryPoint, HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint,
      FragmentComponentManager.FragmentComponentBuilderEntryPoint,
      ViewComponentManager.ViewComponentBuilderEntryPoint,
      GeneratedComponent,
      MainActivity_GeneratedInjector,
      DiagnosticsActivity_GeneratedInjector,
      KioskActivity_GeneratedInjector {
    // Hilt's activity component manager obtains this builder through the binding in
    // ActivityCBuilderModule.
    @Subcomponent.Builder
    interface Builder extends ActivityComponentBuilder {
    }
  }

  /**
   * Each BindsModule adds its view model to the map that HiltViewModelFactory reads. A view model
   * listed in a KeyModule but missing here, or the reverse, cannot be built by that factory.
   */
  @Subcomponent(
      modules = {
          HiltWrapper_HiltViewModelFactory_ViewModelModule.class,
          ProvisioningViewModel_HiltModules.BindsModule.class,
          DiagnosticsViewModel_HiltModules.BindsModule.class
      }
  )
  public abstract static class ViewModelC implements ViewModelComponent, HiltViewModelFactory.ViewModelFactoriesEntryPoint,
      GeneratedComponent {
    // Hilt creates one of these per view model through the ViewModelComponentBuilder binding.
    @Subcomponent.Builder
    interface Builder extends ViewModelComponentBuilder {
    }
  }

  /**
   * No modules are installed here, so views use only bindings inherited from ActivityC and the
   * levels above it.
   */
  @Subcomponent
  public abstract static class ViewC implements ViewComponent,
      GeneratedComponent {
    /**
     * This builder is bound to ViewComponentBuilder in ViewCBuilderModule.
     */
    @Subcomponent.Builder
    interface Builder extends ViewComponentBuilder {
    }
  }

  /**
   * Installing ViewWithFragmentCBuilderModule here lets views tied to a fragment get components
   * under that fragment's component.
   */
  @Subcomponent(
      modules = ViewWithFragmentCBuilderModule.class
  )
  public abstract static class FragmentC implements FragmentComponent, DefaultViewModelFactories.FragmentEntryPoint,
      ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint,
      GeneratedComponent {
    /**
     * This builder is bound to FragmentComponentBuilder in FragmentCBuilderModule.
     */
    @Subcomponent.Builder
    interface Builder extends FragmentComponentBuilder {
    }
  }

  /**
   * The deepest level of the tree. It installs no modules, so its bindings come from FragmentC and
   * the levels above it.
   */
  @Subcomponent
  public abstract static class ViewWithFragmentC implements ViewWithFragmentComponent,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewWithFragmentComponentBuilder {
    }
  }
}
