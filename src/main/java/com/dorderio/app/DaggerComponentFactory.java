package com.dorderio.app;

import android.content.Context;

import com.dorderio.app.activity.main.DesignEditorActivity;
import com.dorderio.app.activity.main.DesignEditorInjector;
import com.dorderio.app.activity.main.MainActivity;
import com.dorderio.app.activity.main.MainActivityInjector;
import com.dorderio.app.model.ApiRepository;
import com.dorderio.app.model.ConfigRepository;
import com.dorderio.app.model.DesignRepository;
import com.dorderio.app.model.FormatsRepository;
import com.dorderio.app.model.PaymentRepository;
import com.dorderio.app.model.SizeRepository;

import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory;

/**
 * The application component: it holds the app's single instances of the repositories, made for
 * the application context that the context module ({@link ApplicationContextModule}) brings, and injects the
 * application and the activities that have dependencies. No field is marked for injection, so
 * injecting sets nothing.
 */
public final class DaggerComponentFactory implements AppInjector, MainActivityInjector, DesignEditorInjector {
    private final Context context;
    private final ApiRepository repository;
    private final FormatsRepository formatsRepository;
    private final ConfigRepository configApi;
    private final DesignRepository designRepository;
    private final SizeRepository sizeRepository;
    private final PaymentRepository paymentRepository;

    private DaggerComponentFactory(ApplicationContextModule contextModule) {
        context = ApplicationContextModule_ProvideContextFactory.provideContext(contextModule);
        repository = new ApiRepository(context, this::getFormatsRepository);
        formatsRepository = new FormatsRepository(repository);
        configApi = new ConfigRepository(repository);
        designRepository = new DesignRepository(repository);
        sizeRepository = new SizeRepository();
        paymentRepository = new PaymentRepository(repository);
    }

    /** Starts building the component; the context module must be set before {@link Builder#build()}. */
    public static Builder builder() {
        return new Builder();
    }

    /** Builds the component from its module. */
    public static final class Builder {
        /** The module that brings the application context. */
        public ApplicationContextModule contextModule;

        Builder() {
        }

        public DaggerComponentFactory build() {
            if (contextModule == null)
                throw new IllegalStateException(ApplicationContextModule.class.getCanonicalName() + " must be set");
            return new DaggerComponentFactory(contextModule);
        }
    }

    /** The application context the component was made for. */
    public Context getContext() {
        return context;
    }

    /** The calls to the servers and the account data. */
    public ApiRepository getRepository() {
        return repository;
    }

    /** The template collections of each company. */
    public FormatsRepository getFormatsRepository() {
        return formatsRepository;
    }

    /** The remote configuration. */
    public ConfigRepository getConfigApi() {
        return configApi;
    }

    /** The user's designs. */
    public DesignRepository getDesignRepository() {
        return designRepository;
    }

    /** The standard sizes. */
    public SizeRepository getSizeRepository() {
        return sizeRepository;
    }

    /** The prices of the plans and credit packs. */
    public PaymentRepository getPaymentRepository() {
        return paymentRepository;
    }

    @Override
    public void inject(Dorderio application) {
    }

    @Override
    public void inject(MainActivity activity) {
    }

    @Override
    public void inject(DesignEditorActivity activity) {
    }
}
