/*
 * Lists the app's navigable screens and implements ScreenType, so one constant can stand for a
 * screen both as a fragment instance and as an Intent. create maps the constant through a switch
 * to a new ScreenFragment subclass and sets arguments for the one case that needs them. It then
 * hands the result to FragmentUtils.prepare before returning it. toIntent and getOrdinal both
 * expose the declaration position, so the constant order is state shared with whatever reads the
 * "extra_screen" extra. Titles are not held here but looked up from ScreenTitles on each call, and
 * no method depends on another having been called first.
 */
package com.dorderio.app;

import android.content.Intent;

import com.dorderio.app.activity.main.IntroTour;
import com.dorderio.app.fragments.Colors;
import com.dorderio.app.fragments.ConvertFiles;
import com.dorderio.app.fragments.CustomColorPicker;
import com.dorderio.app.fragments.ExploreProjects;
import com.dorderio.app.fragments.ExportOptions;
import com.dorderio.app.fragments.ExportOverview;
import com.dorderio.app.fragments.FriendProjects;
import com.dorderio.app.fragments.FriendsProjects;
import com.dorderio.app.fragments.GeneratedTemplates;
import com.dorderio.app.fragments.GridTemplates;
import com.dorderio.app.fragments.ImportPdf;
import com.dorderio.app.fragments.Placeholders;
import com.dorderio.app.fragments.ProjectFolders;
import com.dorderio.app.fragments.Schedule;
import com.dorderio.app.fragments.Templates;
import com.dorderio.app.fragments.UserProjects;
import com.dorderio.app.fragments.create.Create;
import com.dorderio.app.fragments.create.FacebookAlbumPicker;
import com.dorderio.app.fragments.create.FacebookPhotoPicker;
import com.dorderio.app.fragments.create.FormatOrder;
import com.dorderio.app.fragments.create.Formats;
import com.dorderio.app.fragments.create.Home;
import com.dorderio.app.fragments.create.InstagramPhotoPicker;
import com.dorderio.app.fragments.create.MediaSourcePicker;
import com.dorderio.app.fragments.create.OnlinePhotoPicker;
import com.dorderio.app.fragments.create.PlatformPhotoPicker;
import com.dorderio.app.fragments.create.TemplatePlaceholderFiller;
import com.dorderio.app.fragments.create.ViewerOverview;
import com.dorderio.app.fragments.create.ViewerPage;
import com.dorderio.app.fragments.editor.BackgroundPicker;
import com.dorderio.app.fragments.editor.DeviceAudioPicker;
import com.dorderio.app.fragments.editor.DevicePhotoPicker;
import com.dorderio.app.fragments.editor.DeviceVideoPicker;
import com.dorderio.app.fragments.editor.FontPicker;
import com.dorderio.app.fragments.editor.FormatSelection;
import com.dorderio.app.fragments.editor.Layers;
import com.dorderio.app.fragments.editor.OnlineElementPicker;
import com.dorderio.app.fragments.editor.PageOrder;
import com.dorderio.app.fragments.editor.PullOutAnimations;
import com.dorderio.app.fragments.editor.PullOutColorPicker;
import com.dorderio.app.fragments.editor.PullOutFontPicker;
import com.dorderio.app.fragments.editor.PullOutHistory;
import com.dorderio.app.fragments.editor.PullOutMediaLicensePayment;
import com.dorderio.app.fragments.editor.PullOutPrintBleed;
import com.dorderio.app.fragments.editor.PullOutPrintImages;
import com.dorderio.app.fragments.editor.PullOutPrintProof;
import com.dorderio.app.fragments.editor.PullOutTextEditor;
import com.dorderio.app.fragments.editor.RestrictedPicker;
import com.dorderio.app.fragments.editor.ShapePicker;
import com.dorderio.app.fragments.editor.SimpleEditor;
import com.dorderio.app.fragments.editor.StickerPicker;
import com.dorderio.app.fragments.library.BrandAssets;
import com.dorderio.app.fragments.library.BrandKit;
import com.dorderio.app.fragments.library.BrandKitColors;
import com.dorderio.app.fragments.library.BrandKitFields;
import com.dorderio.app.fragments.library.BrandKitFolders;
import com.dorderio.app.fragments.library.BrandKitIcons;
import com.dorderio.app.fragments.library.BrandKitImages;
import com.dorderio.app.fragments.library.BrandKitLogos;
import com.dorderio.app.fragments.library.BrandKitTexts;
import com.dorderio.app.fragments.tour.BrandKitCompanyCategory;
import com.dorderio.app.fragments.tour.BrandKitCompanyDetails;
import com.dorderio.app.fragments.tour.BubbleGame;
import com.dorderio.app.fragments.tour.FormatSetupPage;
import com.dorderio.app.fragments.tour.MoreAppsTour;
import com.dorderio.app.fragments.tour.SetupScreenBusiness;
import com.dorderio.app.fragments.tour.SetupScreenEmployees;
import com.dorderio.app.fragments.tour.SetupScreenProjects;
import com.dorderio.app.fragments.tour.SetupScreenUserType;
import com.dorderio.app.utilities.UsageKt;
import com.dorderio.app.widget.BusinessLogos;
import com.dorderio.app.widget.NetworkPicker;
import com.dorderio.app.widget.ScheduledTimes;
import com.dorderio.core.fragment.ScreenFragment;
import com.dorderio.core.util.HelpersKt;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;

import extensions.FragmentArgs;

import f0.FragmentUtils;

import images.PagerPage;

import navigation.ScreenTitles;
import navigation.ScreenType;

import upgrade.TourUpgrade;

import screens.Blank;
import screens.Community;
import screens.OAuth2;
import screens.OpenSourceLicenses;
import screens.SetupUserType;
import screens.SetupPlaceholdersImages;
import screens.UpgradeCarousel;
import screens.Web;

import pullout.AudioParts;
import pullout.PullOutAudioManager;
import pullout.SetupPlaceholdersLogos;
import pullout.VideoPartOrder;
import pullout.ToastUtils;
import pullout.ApiResponse;
import pullout.Country;
import pullout.DesignedTemplate;
import pullout.PullOutTextPicker;
import pullout.PullOutVideoPicker;

import com.dorderio.app.fragments.tour.BrandKitLibrary;
import com.dorderio.app.fragments.tour.BrandKitWelcome;
import tour.TourAppReview;
import tour.Unit;

import transitions.VideoTransitionPicker;

/**
 * The position of each constant is part of what it sends: IMPORT_PDF has ordinal 0, CONVERT 1, and
 * TEMPLATE_PLACEHOLDER_FILLER, the hundredth constant, 99. Inserting or moving a constant shifts
 * the number of every constant after it, so the number sent for those screens changes.
 */
public enum Screen implements ScreenType {
    IMPORT_PDF,
    CONVERT,
    USER_PROJECTS,
    CREATE,
    IMAGES,
    COMMUNITY,
    BRAND_ASSETS,
    QUICK_BOOKS,
    MORE,
    BUBBLE_GAME,
    TOUR_INTRO,
    TOUR_PDF,
    TOUR_APP_REVIEW,
    TOUR_MORE_APPS,
    TOUR_UPGRADE,
    UPGRADE_CAROUSEL,
    BUSINESS_LOGOS,
    FORMAT_SETUP_PAGE,
    BRAND_KIT_WELCOME,
    BRAND_KIT_CATEGORY,
    BRAND_KIT_DETAILS,
    BRAND_KIT_LIBRARY,
    SETUP_USER_TYPE,
    SETUP_PROJECTS,
    SETUP_BUSINESS,
    SETUP_EMPLOYEES,
    VIEWER_OVERVIEW,
    VIEWER_PAGE,
    PLACEHOLDERS,
    USER_PDFS,
    FORMATS,
    TEMPLATES,
    GRID_TEMPLATES,
    GENERATED_TEMPLATES,
    FORMAT_SELECTION,
    EXPORT_OVERVIEW,
    EXPORT_OPTIONS,
    SCHEDULE,
    EXPLORE_PROJECTS,
    FRIENDS_PROJECTS,
    FRIEND_PROJECTS,
    PROJECT_FOLDERS,
    WEB,
    BLANK,
    FORMAT_ORDER,
    DEVICE_AUDIO_PICKER,
    DEVICE_VIDEO_PICKER,
    DEVICE_PHOTO_PICKER,
    ONLINE_PHOTO_PICKER,
    MEDIA_SOURCE_PICKER,
    PLATFORM_PHOTO_PICKER,
    INSTAGRAM_PHOTO_PICKER,
    FACEBOOK_PHOTO_PICKER,
    FACEBOOK_ALBUM_PICKER,
    BRAND_KIT,
    BRAND_KIT_COLORS,
    BRAND_KIT_IMAGES,
    BRAND_KIT_LOGOS,
    BRAND_KIT_ICONS,
    BRAND_KIT_TEXTS,
    BRAND_KIT_FIELDS,
    BRAND_KIT_FOLDERS,
    COLORS,
    CUSTOM_COLOR_PICKER,
    SIMPLE_EDITOR,
    LAYERS,
    BACKGROUND_PICKER,
    FONT_PICKER,
    RESTRICTED_PICKER,
    SHAPE_PICKER,
    STICKER_PICKER,
    ONLINE_ELEMENT_PICKER,
    TEXT_BANNER_PICKER,
    PULL_OUT_PHOTO_PICKER,
    PULL_OUT_VIDEO_PICKER,
    PULL_OUT_TEXT_PICKER,
    PULL_OUT_TEXT_EDITOR,
    PULL_OUT_FONT_PICKER,
    PULL_OUT_COLOR_PICKER,
    PULL_OUT_ELEMENT_PICKER,
    PULL_OUT_HISTORY,
    PULL_OUT_AUDIO_MANAGER,
    AUDIO_PARTS,
    VIDEO_PART_ORDER,
    PULL_OUT_PART_ORDER,
    PULL_OUT_PAGE_ORDER,
    PAGE_ORDER,
    PULL_OUT_ANIMATIONS,
    PULL_OUT_PRINT_IMAGES,
    PULL_OUT_PRINT_BLEED,
    PULL_OUT_PRINT_PROOF,
    PULL_OUT_MEDIA_LICENSE_PAYMENT,
    NETWORK_PICKER,
    SCHEDULED_TIMES,
    OAUTH2,
    VIDEO_TRANSITION_PICKER,
    OPEN_SOURCE_LICENSES,
    HOME,
    HOME_TOOLS,
    /**
     * Appending new constants after this one leaves existing ordinals as they are; each new
     * constant also needs its own case in create, otherwise create reaches the default branch and
     * throws.
     */
    TEMPLATE_PLACEHOLDER_FILLER;

    /**
     * Returns whatever ScreenTitles maps this constant to; the text is computed per call rather
     * than stored in the constant, so title changes belong in ScreenTitles.
     */
    @Override public String getTitle() {
        return ScreenTitles.Companion.titleOf(this);
    }

    /**
     * Exposes the declaration position through ScreenType; toIntent sends this same value, for
     * example 98 for HOME_TOOLS.
     */
    @Override
    public int getOrdinal() {
        return ordinal();
    }

    /**
     * Takes the same ScreenTitles text as getTitle and passes it through
     * HelpersKt.decapitalizedLocaleIndependent. String.replace then removes every plain space
     * character, while tabs and other whitespace remain. For instance, if the helper returned
     * "brand kit colors", the result would be "brandkitcolors".
     */
    public final String getTitleWithoutSpaces() {
        return HelpersKt.decapitalizedLocaleIndependent(ScreenTitles.Companion.titleOf(this)).replace(" ", "");
    }

    /**
     * Builds a new fragment on every call and caches nothing, so two calls for the same constant
     * give two separate instances. Every constant has a case, and every case but MORE only
     * constructs a class with no arguments.
     */
    @Override
    public ScreenFragment create() {
        // Left without an initializer: the compiler accepts the read after the switch only because
        // each case assigns it and the default throws.
        ScreenFragment _return;
        switch (this) {
            case IMPORT_PDF:
                _return = new ImportPdf();
                break;
            case CONVERT:
                _return = new ConvertFiles();
                break;
            case USER_PROJECTS:
                // The flavor check runs on each call, not once when the enum loads, so this
                // constant yields SetupUserType in the PDF flavor and UserProjects otherwise.
                _return =
                        UsageKt.isPdfFlavor() ?
                                new SetupUserType() :
                                new UserProjects();
                break;
            case CREATE:
                _return = new Create();
                break;
            case IMAGES:
                // IMAGES builds PagerPage from the images package.
                _return = new PagerPage();
                break;
            case COMMUNITY:
                _return = new Community();
                break;
            case BRAND_ASSETS:
                _return = new BrandAssets();
                break;
            // QUICK_BOOKS builds SetupPlaceholdersImages; when changing this screen, look in that
            // class rather than searching by the constant's name.
            case QUICK_BOOKS:
                _return = new SetupPlaceholdersImages();
                break;
            // The braces scope the local create variable to this case so it cannot clash with
            // names in other cases of the shared switch block.
            case MORE: {
                Create create = new Create();
                // Builds the same Create class as the CREATE case; the only difference is the
                // "argShowAll" argument set to true. It is put on the fragment before
                // FragmentUtils.prepare runs below.
                FragmentArgs.putArgs(create, new Pair<>("argShowAll", true));
                _return = create;
                break;
            }
            case BUBBLE_GAME:
                _return = new BubbleGame();
                break;
            case TOUR_INTRO:
                _return = new IntroTour();
                break;
            // TOUR_PDF builds the class named Unit, imported from the tour package.
            case TOUR_PDF:
                _return = new Unit();
                break;
            case TOUR_APP_REVIEW:
                _return = new TourAppReview();
                break;
            case TOUR_MORE_APPS:
                _return = new MoreAppsTour();
                break;
            case TOUR_UPGRADE:
                _return = new TourUpgrade();
                break;
            case UPGRADE_CAROUSEL:
                _return = new UpgradeCarousel();
                break;
            case BUSINESS_LOGOS:
                _return = new BusinessLogos();
                break;
            case FORMAT_SETUP_PAGE:
                _return = new FormatSetupPage();
                break;
            case BRAND_KIT_WELCOME:
                _return = new BrandKitWelcome();
                break;
            case BRAND_KIT_CATEGORY:
                _return = new BrandKitCompanyCategory();
                break;
            case BRAND_KIT_DETAILS:
                _return = new BrandKitCompanyDetails();
                break;
            case BRAND_KIT_LIBRARY:
                _return = new BrandKitLibrary();
                break;
            case SETUP_USER_TYPE:
                _return = new SetupScreenUserType();
                break;
            case SETUP_PROJECTS:
                _return = new SetupScreenProjects();
                break;
            case SETUP_BUSINESS:
                _return = new SetupScreenBusiness();
                break;
            case SETUP_EMPLOYEES:
                _return = new SetupScreenEmployees();
                break;
            case VIEWER_OVERVIEW:
                _return = new ViewerOverview();
                break;
            case VIEWER_PAGE:
                _return = new ViewerPage();
                break;
            case PLACEHOLDERS:
                _return = new Placeholders();
                break;
            // Builds the same SetupUserType class that USER_PROJECTS builds in the PDF flavor, but
            // here it does so in every flavor.
            case USER_PDFS:
                _return = new SetupUserType();
                break;
            case FORMATS:
                _return = new Formats();
                break;
            case TEMPLATES:
                _return = new Templates();
                break;
            case GRID_TEMPLATES:
                _return = new GridTemplates();
                break;
            case GENERATED_TEMPLATES:
                _return = new GeneratedTemplates();
                break;
            case FORMAT_SELECTION:
                _return = new FormatSelection();
                break;
            case EXPORT_OVERVIEW:
                _return = new ExportOverview();
                break;
            case EXPORT_OPTIONS:
                _return = new ExportOptions();
                break;
            case SCHEDULE:
                _return = new Schedule();
                break;
            case EXPLORE_PROJECTS:
                _return = new ExploreProjects();
                break;
            case FRIENDS_PROJECTS:
                _return = new FriendsProjects();
                break;
            case FRIEND_PROJECTS:
                _return = new FriendProjects();
                break;
            case PROJECT_FOLDERS:
                _return = new ProjectFolders();
                break;
            case WEB:
                _return = new Web();
                break;
            case BLANK:
                _return = new Blank();
                break;
            case FORMAT_ORDER:
                _return = new FormatOrder();
                break;
            case DEVICE_AUDIO_PICKER:
                _return = new DeviceAudioPicker();
                break;
            case DEVICE_VIDEO_PICKER:
                _return = new DeviceVideoPicker();
                break;
            case DEVICE_PHOTO_PICKER:
                _return = new DevicePhotoPicker();
                break;
            case ONLINE_PHOTO_PICKER:
                _return = new OnlinePhotoPicker();
                break;
            case MEDIA_SOURCE_PICKER:
                _return = new MediaSourcePicker();
                break;
            case PLATFORM_PHOTO_PICKER:
                _return = new PlatformPhotoPicker();
                break;
            case INSTAGRAM_PHOTO_PICKER:
                _return = new InstagramPhotoPicker();
                break;
            case FACEBOOK_PHOTO_PICKER:
                _return = new FacebookPhotoPicker();
                break;
            case FACEBOOK_ALBUM_PICKER:
                _return = new FacebookAlbumPicker();
                break;
            case BRAND_KIT:
                _return = new BrandKit();
                break;
            case BRAND_KIT_COLORS:
                _return = new BrandKitColors();
                break;
            case BRAND_KIT_IMAGES:
                _return = new BrandKitImages();
                break;
            case BRAND_KIT_LOGOS:
                _return = new BrandKitLogos();
                break;
            case BRAND_KIT_ICONS:
                _return = new BrandKitIcons();
                break;
            case BRAND_KIT_TEXTS:
                _return = new BrandKitTexts();
                break;
            case BRAND_KIT_FIELDS:
                _return = new BrandKitFields();
                break;
            case BRAND_KIT_FOLDERS:
                _return = new BrandKitFolders();
                break;
            case COLORS:
                _return = new Colors();
                break;
            case CUSTOM_COLOR_PICKER:
                _return = new CustomColorPicker();
                break;
            case SIMPLE_EDITOR:
                _return = new SimpleEditor();
                break;
            case LAYERS:
                _return = new Layers();
                break;
            case BACKGROUND_PICKER:
                _return = new BackgroundPicker();
                break;
            case FONT_PICKER:
                _return = new FontPicker();
                break;
            case RESTRICTED_PICKER:
                _return = new RestrictedPicker();
                break;
            case SHAPE_PICKER:
                _return = new ShapePicker();
                break;
            case STICKER_PICKER:
                _return = new StickerPicker();
                break;
            case ONLINE_ELEMENT_PICKER:
                _return = new OnlineElementPicker();
                break;
            // TEXT_BANNER_PICKER builds SetupPlaceholdersLogos from the pullout package.
            case TEXT_BANNER_PICKER:
                _return = new SetupPlaceholdersLogos();
                break;
            // PULL_OUT_PHOTO_PICKER builds DesignedTemplate, so changes to this screen start from
            // that class.
            case PULL_OUT_PHOTO_PICKER:
                _return = new DesignedTemplate();
                break;
            case PULL_OUT_VIDEO_PICKER:
                _return = new PullOutVideoPicker();
                break;
            case PULL_OUT_TEXT_PICKER:
                _return = new PullOutTextPicker();
                break;
            case PULL_OUT_TEXT_EDITOR:
                _return = new PullOutTextEditor();
                break;
            // Builds ToastUtils from the pullout package. This case is listed ahead of the font
            // and color pickers although the constant is declared after them; case order in the
            // switch has no effect on ordinals.
            case PULL_OUT_ELEMENT_PICKER:
                _return = new ToastUtils();
                break;
            case PULL_OUT_FONT_PICKER:
                _return = new PullOutFontPicker();
                break;
            case PULL_OUT_COLOR_PICKER:
                _return = new PullOutColorPicker();
                break;
            case PULL_OUT_HISTORY:
                _return = new PullOutHistory();
                break;
            case PULL_OUT_AUDIO_MANAGER:
                _return = new PullOutAudioManager();
                break;
            case AUDIO_PARTS:
                _return = new AudioParts();
                break;
            case VIDEO_PART_ORDER:
                _return = new VideoPartOrder();
                break;
            // Builds Country from the pullout package, a different class from the VideoPartOrder
            // built for VIDEO_PART_ORDER just above.
            case PULL_OUT_PART_ORDER:
                _return = new Country();
                break;
            // Builds ApiResponse from the pullout package, while PAGE_ORDER just below builds
            // PageOrder.
            case PULL_OUT_PAGE_ORDER:
                _return = new ApiResponse();
                break;
            case PAGE_ORDER:
                _return = new PageOrder();
                break;
            case PULL_OUT_ANIMATIONS:
                _return = new PullOutAnimations();
                break;
            case PULL_OUT_PRINT_IMAGES:
                _return = new PullOutPrintImages();
                break;
            case PULL_OUT_PRINT_BLEED:
                _return = new PullOutPrintBleed();
                break;
            case PULL_OUT_PRINT_PROOF:
                _return = new PullOutPrintProof();
                break;
            case PULL_OUT_MEDIA_LICENSE_PAYMENT:
                _return = new PullOutMediaLicensePayment();
                break;
            case NETWORK_PICKER:
                _return = new NetworkPicker();
                break;
            case SCHEDULED_TIMES:
                _return = new ScheduledTimes();
                break;
            case OAUTH2:
                _return = new OAuth2();
                break;
            case VIDEO_TRANSITION_PICKER:
                _return = new VideoTransitionPicker();
                break;
            case OPEN_SOURCE_LICENSES:
                _return = new OpenSourceLicenses();
                break;
            // The two constants share one branch, so they yield the same fragment type. They
            // differ only in name, title lookup and ordinal: 97 for HOME and 98 for HOME_TOOLS.
            case HOME:
            case HOME_TOOLS:
                // Home reads no argument that limits it to tools: HOME_TOOLS shows the same Home,
                // whose tools section and "see all" lead here.
                _return = new Home();
                break;
            case TEMPLATE_PLACEHOLDER_FILLER:
                _return = new TemplatePlaceholderFiller();
                break;
            // Reached only if a constant is added without a case above.
            // NoWhenBranchMatchedException is Kotlin's exception for an unmatched when, and
            // throwing here also satisfies the compiler's definite-assignment check for _return.
            default:
                throw new NoWhenBranchMatchedException();
        }
        // Runs once for every fragment built above, after any arguments are set, so in the MORE
        // case prepare already sees argShowAll on the fragment.
        FragmentUtils.prepare(_return);

        // The caller gets the same object that prepare received, not a replacement for it.
        return _return;
    }

    /**
     * Carries only the ordinal under the "extra_screen" key, with no component or action set, so
     * the receiver has to map the int back to a constant itself. TOUR_INTRO, for example, is sent
     * as 10.
     */
    @Override
    public Intent toIntent() {
        return new Intent().putExtra("extra_screen", getOrdinal());
    }

    /**
     * Returns the constant's identifier, for example "HOME_TOOLS", which Enum.valueOf accepts
     * back. Unlike getOrdinal, it stays the same if constants are reordered but changes if the
     * constant is renamed.
     */
    @Override
    public String getName() {
        return name();
    }
}
