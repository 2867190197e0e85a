/*
 * Translates user-facing text between Danish and English, with the Danish wording used as the
 * lookup key at call sites. The static block registers every pair once through add, which fills
 * two maps keyed in opposite directions; configure picks the direction and t reads it. Lookup
 * tries an exact match first, then falls back to prefix entries ending in ": " so that a variable
 * tail such as a file name survives translation. Text with no entry is returned as is, so a
 * call-site string that differs from its registered key by one character stays Danish.
 */
package dk.lanronix.retrotv;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Danish/English UI strings; keys ending in ": " also translate as prefixes with the rest kept. */
final class I18n {
    /**
     * Written by configure and read by t, which is also called on the background executor in
     * LibraryScreen, so volatile makes a change visible there. Until configure runs it is false,
     * and Danish is used.
     */
    private static volatile boolean en;
    /**
     * Keyed by Danish text. Insertion order is kept, so the prefix scan in t tries entries in the
     * order they were added and the first matching prefix wins.
     */
    private static final Map<String, String> EN = new LinkedHashMap<>();
    /**
     * Keyed by English text, so in Danish mode a Danish key normally misses here and t returns it
     * unchanged. English text that matches an entry is turned back into Danish.
     */
    private static final Map<String, String> DA = new LinkedHashMap<>();

    static {
        add("Ingen controller registreret", "No controller detected");
        add("Spil fra USB", "Play from USB");
        // This pair is identical in both languages, so the entry is the same key in both maps and
        // comes back unchanged either way.
        add("Test controller", "Test controller");
        add("Tryk p\u00e5 knapper eller bev\u00e6g styrepinden. Tilbage afslutter testen.",
                "Press buttons or move the stick. Back ends the test.");
        add("Hj\u00e6lp og licenser", "Help and licences");
        add("Flyt med styrekryds eller venstre stick. A v\u00e6lger. Tilbage \u00e5bner pausemenuen under spil.\nNES: .nes \u00b7 PS1: CHD / CUE / ISO / PBP. PS1 bruger BIOS-erstatning (HLE).",
                "Move with the D-pad or left stick. A selects. Back opens the pause menu during play.\nNES: .nes \u00b7 PS1: CHD / CUE / ISO / PBP. PS1 uses a BIOS replacement (HLE).");
        add("Hj\u00e6lp \u00b7 Retro Game TV", "Help \u00b7 Retro Game TV");
        add("Vis licenstekst", "View licence text");
        add("Open source-licenser", "Open-source licences");
        add("Filen er st\u00f8rre end gr\u00e6nsen p\u00e5 8 MB.", "The file exceeds the 8 MB limit.");
        add("Indl\u00e6ser spil\u2026", "Loading game\u2026");
        add("NES-spil", "NES game");
        add("V\u00e6lg en ukomprimeret .nes-fil.", "Select an uncompressed .nes file.");
        add("Systemmappen kunne ikke oprettes.", "Could not create the system folder.");
        add("Spilkernen kunne ikke \u00e5bne filen. Kontroll\u00e9r spilformat og spor. Nogle PS1-spil virker ikke med BIOS-erstatning.",
                "The emulator could not open the file. Check the game format and tracks. Some PS1 games do not work with the BIOS replacement.");
        add("Den gemte memory card-fil passer ikke til spillet.", "The saved memory card does not match this game.");
        add("Ugyldig lydfrekvens", "Invalid audio sample rate");
        add("Kunne ikke gemme fremskridt", "Could not save progress");
        add("Emulatoren kunne ikke standses sikkert", "The emulator could not be stopped safely");
        add("NES-gemninger og PS1-memory card gemmes lokalt ved pause og l\u00f8bende. Brug spillets egen gemmefunktion. Save states og disc-skift kommer senere.",
                "NES saves and PS1 memory cards are saved locally when paused and periodically. Use the game\u2019s own save function. Save states and disc swapping are not available.");
        add("Forts\u00e6t", "Continue");
        add("Forside", "Home");
        // Ends in ": ", so t also translates any longer text that starts with it: "Enhed: "
        // followed by a device name keeps the name and swaps only the prefix.
        add("Enhed: ", "Device: ");
        add("trykket", "pressed");
        add("sluppet", "released");
        // Contains ": " but does not end with it, so it is matched only exactly. The template has
        // to be translated before values are filled in, since a formatted string no longer equals
        // the key.
        add("Stick: %.2f, %.2f \u00b7 Styrekryds: %.0f, %.0f", "Stick: %.2f, %.2f \u00b7 D-pad: %.0f, %.0f");
        add("Kunne ikke forts\u00e6tte", "Could not continue");
        add("\u2190 Forside", "\u2190 Home");
        add("USB-mediet kan ikke klarg\u00f8res. Kontroll\u00e9r at det er skrivbart.",
                "Cannot prepare USB storage. Check that it is writable.");
        add("\u00c5bn USB-spil", "Open USB games");
        // The path in this text names the "Spil" folder that LibraryScreen.usb creates on each
        // removable volume, so renaming that folder means changing both languages of this entry
        // too.
        add("Spilmappe p\u00e5 USB:\nAndroid/data/dk.taoh.retrogametv/files/Spil\n\nNES: .nes. PS1: .chd eller .cue med alle .bin-spor i samme mappe. PS1 bruger en indbygget BIOS-erstatning; nogle spil virker ikke. Behold en backup: appens USB-mappe kan blive slettet, hvis appen afinstalleres.",
                "Games folder on USB:\nAndroid/data/dk.taoh.retrogametv/files/Spil\n\nNES: .nes. PS1: .chd or .cue with all .bin tracks in the same folder. PS1 uses a built-in BIOS replacement; some games may not work. Keep a backup: uninstalling may delete the app\u2019s USB folder.");
        add("S\u00e6t en USB-n\u00f8gle i TV'et, og v\u00e6lg Opdater. F\u00f8rste gang opretter appen sin egen spilmappe.",
                "Insert a USB drive into your TV and select Refresh. The app creates its games folder the first time.");
        add("Opdater", "Refresh");
        add("\u2191 En mappe op", "\u2191 Parent folder");
        add("L\u00e6ser USB\u2026", "Reading USB\u2026");
        add("USB-mediet kan ikke l\u00e6ses.", "Cannot read USB storage.");
        add("Del spillene i mindre mapper.", "Split your games into smaller folders.");
        // Starts with a space because the caller appends it to a count, so 12 becomes "12 games
        // and folders" in English.
        add(" spil og mapper", " games and folders");
        add("Ingen NES- eller PS1-spil i denne mappe.", "No NES or PS1 games in this folder.");
        // These prefixes do not end in ": ", so t matches them only as whole keys. Callers
        // translate the prefix alone and then append the name.
        add("Mappe \u00b7 ", "Folder \u00b7 ");
        add("Spil \u00b7 ", "Game \u00b7 ");
        // Prefix entry: this text followed by "track2.bin" translates to "Missing CUE track:
        // track2.bin".
        add("Et CUE-spor mangler: ", "Missing CUE track: ");
        add("USB-spillet kunne ikke l\u00e6ses. Kontroll\u00e9r at USB-n\u00f8glen stadig er tilsluttet og at filen er et NES-spil.",
                "Could not read the USB game. Check that USB is still connected and the file is a NES game.");
        add("Find USB igen", "Find USB again");
        // Lacks the ": " ending, so unlike the entries above it is never prefix-matched. Callers
        // translate it on its own before appending a name.
        add("Indl\u00e6ser ", "Loading ");
        add("Kontrollerer spil p\u00e5 USB: ", "Checking game on USB: ");
        add("Kopierer spil til TV'et: ", "Copying game to TV: ");
        add("V\u00e6lg en spilmappe.", "Select a games folder.");
        add("Mappestien indeholder ugyldige tegn.", "The folder path contains invalid characters.");
        add("Afbrudt.", "Cancelled.");
        add("NES-filen m\u00e5 h\u00f8jst fylde 8 MB.", "The NES file must not exceed 8 MB.");
        add("Filen er ikke et ukomprimeret NES-spil.", "The file is not an uncompressed NES game.");
        add("Filen ligger uden for spilmappen.", "The file is outside the games folder.");
        add("CUE-spor skal ligge i samme mappe som CUE-filen.",
                "CUE tracks must be in the same folder as the CUE file.");
        add("CUE-filen er for stor.", "The CUE file is too large.");
        add("Kun BINARY-spor underst\u00f8ttes i CUE-filen.", "Only BINARY tracks are supported in CUE files.");
        add("CUE skal referere til .bin-spor.", "CUE must reference .bin tracks.");
        add("CUE-filen mangler gyldige spor.", "The CUE file has no valid tracks.");
        add("Spilcachen kunne ikke ryddes.", "Could not clear the game cache.");
        add("V\u00e6lg CHD, CUE, ISO, PBP eller PS-X EXE.", "Select CHD, CUE, ISO, PBP or PS-X EXE.");
        add("Spilcachen kunne ikke oprettes.", "Could not create the game cache.");
        add("Spillet m\u00e5 h\u00f8jst fylde 1,5 GB.", "The game must not exceed 1.5 GB.");
        add("TV'et har ikke plads til spillet. Frig\u00f8r lagerplads f\u00f8rst.",
                "Not enough space on your TV. Free some storage first.");
        add("Indl\u00e6sning afbrudt.", "Loading cancelled.");
        add("Spilfilen \u00e6ndrede st\u00f8rrelse under l\u00e6sning.", "The game file changed size while being read.");
        add("Spilfilen blev ikke l\u00e6st helt.", "The game file could not be read completely.");
        add("V\u00e6lg et PS1-spil.", "Select a PS1 game.");
        add("En spilfil mangler: ", "Missing game file: ");
        add("Spilfilen er for kort.", "The game file is too short.");
        add("Ugyldig CHD-fil.", "Invalid CHD file.");
        add("Kun PlayStation EXE-filer underst\u00f8ttes.", "Only PlayStation EXE files are supported.");
        add("Ugyldig PBP-fil.", "Invalid PBP file.");
        // Long texts are matched only as complete keys. Any edit to the Danish text here must be
        // repeated exactly at the call that passes it, or English users see Danish.
        add("1. Par en controller i TV\u2019ets indstillinger.\n2. S\u00e6t en USB-n\u00f8gle i TV\u2019et, og v\u00e6lg Spil fra USB.\n3. Flyt USB-n\u00f8glen til en computer. Kopi\u00e9r dine udpakkede spil til den mappe, appen viser.\n4. S\u00e6t USB tilbage, v\u00e6lg Opdater, og \u00e5bn dit spil.\n\nNES: .nes. PS1: .chd, .cue med .bin-spor, .iso eller .pbp. ZIP og 7z skal pakkes ud f\u00f8rst. Ingen spil f\u00f8lger med.\n\nPS1 bruger kun HLE, en BIOS-erstatning. Ingen original BIOS medf\u00f8lger eller importeres. Kompatibilitet og memory card kan variere mellem spil.\n\nGem inde i spillet og g\u00e5 til pausemenuen f\u00f8r du lukker. Gemninger ligger p\u00e5 TV\u2019et. Afinstallation kan slette b\u00e5de gemninger og appens USB-mappe. Brug Backup og gendannelse p\u00e5 forsiden. Kopi\u00e9r backup ud af USB-appmappen f\u00f8r afinstallation. Sprog v\u00e6lges p\u00e5 forsiden under Sprog / Language.\n\nSpil og backup fungerer offline. Valgfri fejlrapport sendes kun efter forh\u00e5ndsvisning og dit samtykke. Ingen konto, reklamer eller automatisk upload.\n\nRetro Game TV \u00b7 Anders Holm\nGPL version 2. FCEUmm og PCSX ReARMed, med deres medf\u00f8lgende biblioteker. Kildekode og licenser: games.example/app/retro-game-tv/",
                "1. Pair a controller in your TV\u2019s settings.\n2. Insert a USB drive and select Play from USB.\n3. Move the USB drive to a computer. Copy your extracted games into the folder shown by the app.\n4. Put USB back, select Refresh and open your game.\n\nNES: .nes. PS1: .chd, .cue with .bin tracks, .iso or .pbp. Extract ZIP and 7z first. No games included.\n\nPS1 only uses HLE, a BIOS replacement. No original BIOS is included or imported. Game and memory-card compatibility may vary.\n\nSave inside the game and pause before closing. Saves are stored on your TV. Uninstalling can delete saves and the app\u2019s USB folder. Use Backup and restore on the home screen. Copy backups out of the USB app folder before uninstalling. Choose your language under Sprog / Language on the home screen.\n\nGames and backup work offline. Optional reports are sent only after preview and your consent. No account, ads or automatic uploads.\n\nRetro Game TV \u00b7 Anders Holm\nGPL version 2. FCEUmm and PCSX ReARMed with their bundled libraries. Source code and licences: games.example/app/retro-game-tv/");
        add("Gemningerne kunne ikke l\u00e6ses.", "Cannot read saved games.");
        add("Ugyldig gemmefil.", "Invalid save file.");
        add("For mange gemninger til \u00e9n backup.", "Too many saved games for one backup.");
        add("Ingen gemninger endnu. Gem inde i et spil f\u00f8rst.", "No saved games yet. Save inside a game first.");
        add("Backup overskrider st\u00f8rrelsesgr\u00e6nsen.", "Backup exceeds the size limit.");
        add("En tom gemmefil kan ikke sikkerhedskopieres.", "An empty save file cannot be backed up.");
        add("Midlertidig backupmappe kunne ikke oprettes.", "Cannot create backup staging folder.");
        add("Ugyldig eller gentaget fil i backup.", "Invalid or duplicate backup entry.");
        add("Denne backupversion underst\u00f8ttes ikke.", "Unsupported backup version.");
        add("Filen er ikke en backup af Retro Game TV-gemninger.", "This file is not a Retro Game TV save backup.");
        add("Backup indeholder en tom gemmefil.", "Backup contains an empty save file.");
        add("Gendannelsesjournalen er ugyldig.", "Invalid restore journal.");
        add("Gemningerne kunne ikke gendannes.", "Cannot recover saved games.");
        add("Gendannelsen kunne ikke forberedes.", "Cannot prepare restore.");
        add("Midlertidig backupmappe kunne ikke ryddes.", "Cannot clean backup staging folder.");
        add("V\u00e6lg NES-fil", "Choose NES file");
        add("TV\u2019et har ingen filv\u00e6lger.", "This TV has no file picker.");
        add("Backupplaceringen kunne ikke \u00e5bnes.", "Cannot open backup destination.");
        add("Backupfilen kunne ikke l\u00e6ses.", "Cannot read backup file.");
    }

    /**
     * Registers one pair in both directions. A later call with the same Danish or English text
     * overwrites the earlier value for that key in the matching map.
     */
    private static void add(String danish, String english) {
        EN.put(danish, english);
        DA.put(english, danish);
    }

    /** English unless Danish is chosen, or no known language is chosen and the locale is Danish. */
    static void configure(String language, Locale locale) {
        // Precondition: language must be non-null, because equals is called on it directly.
        // Examples: "en" gives English whatever the locale; "da" gives Danish; any other value,
        // such as "", gives Danish only when the locale language is "da" and English otherwise.
        en = language.equals("en") || (!language.equals("da") && !locale.getLanguage().equals("da"));
    }

    static boolean english() { return en; }

    static String t(String key) {
        // A null key, as when an exception carries no message, yields a generic error text in the
        // current language instead of failing.
        if (key == null) return en ? "An unexpected error occurred." : "Der opstod en uventet fejl.";
        // The map is chosen once per call, so a concurrent configure affects only later calls.
        Map<String, String> map = en ? EN : DA;
        String exact = map.get(key);
        if (exact != null) return exact;
        // A linear scan over every entry, reached only after an exact miss.
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (!entry.getKey().endsWith(": ") || !key.startsWith(entry.getKey())) continue;
            // The matched prefix is replaced and the rest of key is appended untouched.
            return entry.getValue() + key.substring(entry.getKey().length());
        }
        // Unknown text is returned unchanged. This also covers text already in the target language
        // and Danish keys in Danish mode.
        return key;
    }
}
