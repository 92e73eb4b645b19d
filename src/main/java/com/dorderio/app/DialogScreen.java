/*
 * Maps each dialog the app can open to a factory. Every constant overrides create to build a new
 * DialogScreenFragment of one matching class, and getName and getLabel let callers identify the
 * constant through DialogFactory. A caller picks a constant, calls create and gets a fresh
 * fragment each time, so calls share no state and nothing is cached here. The fragment classes
 * come from several packages, from widgets and forms to setup steps.
 */
package com.dorderio.app;

import com.dorderio.app.fragments.ColorEditor;
import com.dorderio.app.fragments.create.ImageViewer;
import com.dorderio.app.fragments.tour.RateExperience;
import com.dorderio.app.fragments.tour.SetupBusiness;
import com.dorderio.app.fragments.tour.SetupEmailValidation;
import com.dorderio.app.fragments.tour.SetupFormats;
import com.dorderio.app.fragments.tour.SetupLead;
import com.dorderio.app.fragments.tour.SetupPlaceholdersColors;
import com.dorderio.app.fragments.tour.SetupPlaceholdersCompany;
import com.dorderio.app.fragments.tour.SetupPlaceholdersContact;
import com.dorderio.app.fragments.tour.SetupPlaceholdersFonts;
import com.dorderio.app.fragments.tour.SetupProjects;
import com.dorderio.app.utilities.ShareYourLove;
import com.dorderio.app.widget.AddressPicker;
import com.dorderio.app.widget.BoardPicker;
import com.dorderio.app.widget.BusinessCategoryPicker;
import com.dorderio.app.widget.CountryPicker;
import com.dorderio.app.widget.FontSources;
import com.dorderio.app.widget.GoogleFontPicker;
import com.dorderio.app.widget.LanguagePicker;
import com.dorderio.app.widget.ProjectOptions;
import com.dorderio.app.widget.ProjectPagesPicker;
import com.dorderio.app.widget.UnitFilterPicker;
import com.dorderio.app.widget.VideoOptions;
import com.dorderio.core.fragment.DialogScreenFragment;

import common.DialogFactory;
import com.dorderio.app.model.Labeled;

import dialogs.CreatePicker;
import dialogs.FileOpener;
import dialogs.FilePicker;
import dialogs.PaymentMethods;
import dialogs.PrintOptionPicker;
import dialogs.ScheduledPostOptions;
import dialogs.VideoPartOptions;

import formats.AddFormat;
import formats.CustomFormat;

import forms.CardPayment;
import forms.DateTimePicker;

import setup.CreditReward;
import setup.SetupUserType;
import setup.SetupWelcome;
import setup.SetupTemplatesUnlocked;
import setup.RateApp;
import setup.SetupAppTheme;
import setup.SetupEmailValidated;
import setup.SetupPlaceholdersIcons;
import setup.SetupPlaceholdersImages;
import setup.SetupPlaceholdersLogos;
import setup.SetupPlaceholdersBackgrounds;

/**
 * The constants act as keys, and create is the only behaviour each one adds. Their declaration
 * order fixes their ordinal values, so inserting a constant in the middle shifts the ordinal of
 * every later one.
 */
public enum DialogScreen implements DialogFactory {
    /**
     * Each call returns a new ProjectOptions, so calling create twice gives two separate
     * fragments; every constant below repeats this pattern.
     */
    PROJECT_OPTIONS {
        @Override
        public DialogScreenFragment create() {
            return new ProjectOptions();
        }
    },
    SCHEDULED_POST_OPTIONS {
        @Override
        public DialogScreenFragment create() {
            return new ScheduledPostOptions();
        }
    },
    VIDEO_OPTIONS {
        @Override
        public DialogScreenFragment create() {
            return new VideoOptions();
        }
    },
    VIDEO_PART_OPTIONS {
        @Override
        public DialogScreenFragment create() {
            return new VideoPartOptions();
        }
    },
    DATE_TIME_PICKER {
        @Override
        public DialogScreenFragment create() {
            return new DateTimePicker();
        }
    },
    /**
     * From LANGUAGE_PICKER to UNIT_FILTER_PICKER the classes come from the app's widget package,
     * except PRINT_OPTION_PICKER, which builds one from dialogs.
     */
    LANGUAGE_PICKER {
        @Override
        public DialogScreenFragment create() {
            return new LanguagePicker();
        }
    },
    COUNTRY_PICKER {
        @Override
        public DialogScreenFragment create() {
            return new CountryPicker();
        }
    },
    BUSINESS_CATEGORY_PICKER {
        @Override
        public DialogScreenFragment create() {
            return new BusinessCategoryPicker();
        }
    },
    FONT_SOURCES {
        @Override
        public DialogScreenFragment create() {
            return new FontSources();
        }
    },
    GOOGLE_FONT_PICKER {
        @Override
        public DialogScreenFragment create() {
            return new GoogleFontPicker();
        }
    },
    BOARD_PICKER {
        @Override
        public DialogScreenFragment create() {
            return new BoardPicker();
        }
    },
    PROJECT_PAGES_PICKER {
        @Override
        public DialogScreenFragment create() {
            return new ProjectPagesPicker();
        }
    },
    ADDRESS_PICKER {
        @Override
        public DialogScreenFragment create() {
            return new AddressPicker();
        }
    },
    PRINT_OPTION_PICKER {
        @Override
        public DialogScreenFragment create() {
            return new PrintOptionPicker();
        }
    },
    UNIT_FILTER_PICKER {
        @Override
        public DialogScreenFragment create() {
            return new UnitFilterPicker();
        }
    },
    CREATE_PICKER {
        @Override
        public DialogScreenFragment create() {
            return new CreatePicker();
        }
    },
    FILE_PICKER {
        @Override
        public DialogScreenFragment create() {
            return new FilePicker();
        }
    },
    FILE_OPENER {
        @Override
        public DialogScreenFragment create() {
            return new FileOpener();
        }
    },
    /**
     * COLOR_EDITOR builds a fragment from the app's fragments package rather than a widget or
     * dialog class.
     */
    COLOR_EDITOR {
        @Override
        public DialogScreenFragment create() {
            return new ColorEditor();
        }
    },
    /**
     * PAYMENT_METHODS and CARD_PAYMENT are separate constants, so the methods list and the card
     * form are two distinct fragments, each created on its own.
     */
    PAYMENT_METHODS {
        @Override
        public DialogScreenFragment create() {
            return new PaymentMethods();
        }
    },
    CARD_PAYMENT {
        @Override
        public DialogScreenFragment create() {
            return new CardPayment();
        }
    },
    /**
     * RATE_APP and RATE_EXPERIENCE build classes from different packages, setup and the tour
     * fragments, so changing one rating dialog leaves the other untouched.
     */
    RATE_APP {
        @Override
        public DialogScreenFragment create() {
            return new RateApp();
        }
    },
    RATE_EXPERIENCE {
        @Override
        public DialogScreenFragment create() {
            return new RateExperience();
        }
    },
    CREDIT_REWARD {
        @Override
        public DialogScreenFragment create() {
            return new CreditReward();
        }
    },
    SHARE_YOUR_LOVE {
        @Override
        public DialogScreenFragment create() {
            return new ShareYourLove();
        }
    },
    /**
     * ADD_FORMAT and CUSTOM_FORMAT both come from the formats package, but each constant still
     * yields its own class.
     */
    ADD_FORMAT {
        @Override
        public DialogScreenFragment create() {
            return new AddFormat();
        }
    },
    CUSTOM_FORMAT {
        @Override
        public DialogScreenFragment create() {
            return new CustomFormat();
        }
    },
    /**
     * The SETUP_ constants name one step class each. Their order here only sets ordinals; nothing
     * in this enum chains one step to the next.
     */
    SETUP_WELCOME {
        @Override
        public DialogScreenFragment create() {
            return new SetupWelcome();
        }
    },
    SETUP_USER_TYPE {
        @Override
        public DialogScreenFragment create() {
            return new SetupUserType();
        }
    },
    SETUP_PROJECTS {
        @Override
        public DialogScreenFragment create() {
            return new SetupProjects();
        }
    },
    SETUP_BUSINESS {
        @Override
        public DialogScreenFragment create() {
            return new SetupBusiness();
        }
    },
    SETUP_LEAD {
        @Override
        public DialogScreenFragment create() {
            return new SetupLead();
        }
    },
    SETUP_FORMATS {
        @Override
        public DialogScreenFragment create() {
            return new SetupFormats();
        }
    },
    SETUP_APP_THEME {
        @Override
        public DialogScreenFragment create() {
            return new SetupAppTheme();
        }
    },
    SETUP_TEMPLATES_UNLOCKED {
        @Override
        public DialogScreenFragment create() {
            return new SetupTemplatesUnlocked();
        }
    },
    SETUP_EMAIL_VALIDATION {
        @Override
        public DialogScreenFragment create() {
            return new SetupEmailValidation();
        }
    },
    SETUP_EMAIL_VALIDATED {
        @Override
        public DialogScreenFragment create() {
            return new SetupEmailValidated();
        }
    },
    /**
     * The eight SETUP_PLACEHOLDERS_ constants come from two packages: company, colors, fonts and
     * contact from the tour fragments, and logos, icons, images and backgrounds from setup.
     */
    SETUP_PLACEHOLDERS_COMPANY {
        @Override
        public DialogScreenFragment create() {
            return new SetupPlaceholdersCompany();
        }
    },
    SETUP_PLACEHOLDERS_COLORS {
        @Override
        public DialogScreenFragment create() {
            return new SetupPlaceholdersColors();
        }
    },
    SETUP_PLACEHOLDERS_FONTS {
        @Override
        public DialogScreenFragment create() {
            return new SetupPlaceholdersFonts();
        }
    },
    SETUP_PLACEHOLDERS_LOGOS {
        @Override
        public DialogScreenFragment create() {
            return new SetupPlaceholdersLogos();
        }
    },
    SETUP_PLACEHOLDERS_ICONS {
        @Override
        public DialogScreenFragment create() {
            return new SetupPlaceholdersIcons();
        }
    },
    SETUP_PLACEHOLDERS_IMAGES {
        @Override
        public DialogScreenFragment create() {
            return new SetupPlaceholdersImages();
        }
    },
    SETUP_PLACEHOLDERS_BACKGROUNDS {
        @Override
        public DialogScreenFragment create() {
            return new SetupPlaceholdersBackgrounds();
        }
    },
    SETUP_PLACEHOLDERS_CONTACT {
        @Override
        public DialogScreenFragment create() {
            return new SetupPlaceholdersContact();
        }
    },
    /**
     * IMAGE_VIEWER ends the constant list, so the semicolon after it must stay ahead of the
     * methods that follow.
     */
    IMAGE_VIEWER {
        @Override
        public DialogScreenFragment create() {
            return new ImageViewer();
        }
    };

    /**
     * The label is not stored on the constant; the shared default in Labeled.DefaultImpls works it
     * out from this constant.
     */
    @Override
    public String getLabel() {
        return Labeled.DefaultImpls.getLabel(this);
    }

    /**
     * Returns the Java constant name, e.g. "COLOR_EDITOR" for COLOR_EDITOR. Renaming a constant
     * changes the name callers see, and any comparison against the old text stops matching.
     */
    @Override
    public String getName() {
        return name();
    }

    /**
     * Redeclaring create as abstract forces every constant to supply its own body; a new constant
     * without one will not compile.
     */
    @Override
    public abstract DialogScreenFragment create();
}
