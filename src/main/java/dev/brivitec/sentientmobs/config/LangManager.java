/*
 * Loads the language file named by the 'language' config key from the plugin's lang folder. It
 * serves villager names, dialogue lines, conversation sequences and colour-translated messages
 * from that file. loadLanguage writes a default EN_lang.yml when none exists and falls back to EN
 * when the chosen file is absent. It also registers in-memory defaults, so a key missing from the
 * file still returns the built-in English value. createLanguageFile copies the English file under
 * a new code for translation. loadLanguage replaces the fields under its lock, and the getters
 * read them without it.
 */
package dev.brivitec.sentientmobs.config;

import dev.brivitec.sentientmobs.SentientMobs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class LangManager
{

    private final SentientMobs plugin;
    /**
     * Volatile, so a getter on another thread sees the config and file set by the last load.
     */
    private volatile FileConfiguration langConfig;
    private volatile File langFile;
    private volatile String currentLang;

    public LangManager(SentientMobs plugin)
    {
        this.plugin = plugin;
        // Loading in the constructor gives every getter a langConfig from the start.
        this.loadLanguage();
    }

    public void reload()
    {
        // A reload re-reads the 'language' key from the plugin's current config, so a changed
        // value switches the file.
        this.loadLanguage();
    }

    private synchronized void loadLanguage()
    {
        // Create language directory if it doesn't exist
        File langDir = new File(this.plugin.getDataFolder(), "lang");
        if (!langDir.exists())
        {
            // A failed mkdirs is only logged, and loading carries on regardless.
            if (!langDir.mkdirs()) {
                this.plugin.getLogger().warning("Could not create language directory: " + langDir.getPath());
            }
        }
        // Create default EN_lang.yml if it doesn't exist
        File defaultLangFile = new File(langDir, "EN_lang.yml");
        // The default file is written only when absent, so edits made to EN_lang.yml survive
        // reloads.
        if (!defaultLangFile.exists())
            this.createDefaultLangFile(defaultLangFile);

        // Get language from config
        this.currentLang = this.plugin.getConfig().getString("language", "EN");
        // The configured code is used as written, e.g. language FR reads lang/FR_lang.yml;
        // createLanguageFile, by contrast, upper-cases its code.
        this.langFile = new File(langDir, this.currentLang + "_lang.yml");
        
        // If the specified language file doesn't exist, fall back to English
        if (!this.langFile.exists())
        {
            this.plugin.getLogger().warning("Language file " + this.langFile.getName() + " not found! Falling back to EN_lang.yml");
            // Example: language DE with no DE_lang.yml ends with currentLang EN, so getCurrentLang
            // reports the language actually loaded.
            this.currentLang = "EN";
            this.langFile = new File(langDir, "EN_lang.yml");
        }

        // The whole config is replaced, so after a reload a key removed from the file is gone
        // unless a default covers it.
        this.langConfig = YamlConfiguration.loadConfiguration(this.langFile);
        
        // Set defaults in case some keys are missing
        this.setupDefaults();
    }

    /**
     * Registers fallback values with addDefault: they live only in memory, are never saved to the
     * file, and answer any get whose key the file lacks. The values mirror createDefaultLangFile,
     * so keeping the two methods in step keeps the file on disk and the fallback identical.
     */
    private void setupDefaults()
    {
        // Villager names
        this.langConfig.addDefault("villager.names.male", Arrays.asList(
            "Aldric", "Barnaby", "Cedric", "Dalton", "Edmond", "Fredrick", "Gerald", "Horace", "Irwin", "Jasper",
            "Kelvin", "Landon", "Magnus", "Nathaniel", "Oscar", "Philip", "Quentin", "Rowland", "Samuel", "Thaddeus",
            "Ulysses", "Vincent", "Walton", "Xavier", "Yancy", "Zebedee", "Arthur", "Benedict", "Clarence", "Dorian",
            "Emmett", "Fitzgerald", "Godfrey", "Henry", "Isaac", "Jerome", "Kingsley", "Leopold", "Mortimer", "Nestor"
        ));

        this.langConfig.addDefault("villager.names.female", Arrays.asList(
            "Aileen", "Beatrice", "Catherine", "Dorothy", "Eleanor", "Fiona", "Gertrude", "Harriet", "Iris", "Jane",
            "Katherine", "Louise", "Margot", "Nora", "Olive", "Pamela", "Quinn", "Rose", "Sylvia", "Tabitha",
            "Ursula", "Violet", "Winifred", "Ximena", "Yolanda", "Zelda", "Adelaide", "Bernice", "Clara", "Diana",
            "Estelle", "Freya", "Grace", "Hazel", "Ivy", "Josephine", "Katrina", "Lydia", "Miranda", "Natalie"
        ));

        this.langConfig.addDefault("villager.names.neutral", Arrays.asList(
            "Alex", "Bailey", "Casey", "Dakota", "Ellis", "Finley", "Gray", "Harper", "Indigo", "Jordan",
            "Kelsey", "Logan", "Morgan", "Nova", "Owen", "Parker", "Quinn", "Riley", "Skylar", "Taylor",
            "Urban", "Val", "Whitney", "Xander", "Yale", "Zephyr"
        ));

        // Core messages
        this.langConfig.addDefault("messages.prefix", "&8[&6SentientMobs&8] &r");
        this.langConfig.addDefault("messages.no-permission", "&cYou don't have permission to use this command.");
        // getMessage does not fill in {lang}; it returns the placeholder as written.
        this.langConfig.addDefault("messages.lang-created", "&aLanguage file &e{lang}_lang.yml &acreated successfully.");
        this.langConfig.addDefault("messages.lang-exists", "&cLanguage file &e{lang}_lang.yml &calready exists.");
        this.langConfig.addDefault("messages.lang-set", "&aLanguage set to &e{lang}&a.");
        this.langConfig.addDefault("messages.reload-success", "&aConfiguration and language reloaded successfully.");

        // Villager dialogue
        this.langConfig.addDefault("villager.dialogue.dialogues", Arrays.asList(
            "The weather is lovely today! || It is, perfect for working the fields.",
            "Have you eaten yet? || Not yet, still waiting on the warehouse delivery.",
            "They say there were monsters in the forest last night. || I heard that too. Be careful out there.",
            "How have you been? || Well enough, just a little tired.",
            "Have you visited the neighboring village? || No, it is far too far to travel.",
            "The harvest is wonderful this season! || Indeed, the community chest is full of produce.",
            "Any new visitors in the village? || Looks like a traveler passed through.",
            "You seem busy today. || Yes, there is much to be done.",
            "Did you keep watch last night? || I did, and thankfully everyone is safe."
        ));

        // Greetings are single lines, unlike the paired dialogue entries above.
        this.langConfig.addDefault("villager.dialogue.greetings", Arrays.asList(
            "Welcome, traveler!",
            "Hey, a guest! Greet them warmly!",
            "Oh, a visitor. May your journey be safe!",
            "Welcome to our village!",
            "A new face! Do stop by our market."
        ));

        // A list of lists, one inner list per conversation; getConversationSequences reads this
        // shape.
        this.langConfig.addDefault("villager.dialogue.conversations", Arrays.asList(
            Arrays.asList(
                "Have you seen the farmer?",
                "No, I haven't.",
                "He was supposed to be in the fields.",
                "Perhaps he went to the village.",
                "I'll check there later."
            ),
            Arrays.asList(
                "Did you hear that noise?",
                "Yes, near the forest.",
                "We should probably investigate.",
                "Better stay together.",
                "Agreed, safety in numbers."
            ),
            Arrays.asList(
                "The harvest looks good this year.",
                "Indeed, the fields are full.",
                "The community chest will be well stocked.",
                "Everyone will eat well this winter.",
                "A good season makes all the difference."
            )
        ));
    }

    private void createDefaultLangFile(File file)
    {
        // Values here go in with set rather than addDefault, so save writes every one of them to
        // disk.
        YamlConfiguration defaultConfig = new YamlConfiguration();

        // Villager names
        defaultConfig.set("villager.names.male", Arrays.asList(
            "Aldric", "Barnaby", "Cedric", "Dalton", "Edmond", "Fredrick", "Gerald", "Horace", "Irwin", "Jasper",
            "Kelvin", "Landon", "Magnus", "Nathaniel", "Oscar", "Philip", "Quentin", "Rowland", "Samuel", "Thaddeus",
            "Ulysses", "Vincent", "Walton", "Xavier", "Yancy", "Zebedee", "Arthur", "Benedict", "Clarence", "Dorian",
            "Emmett", "Fitzgerald", "Godfrey", "Henry", "Isaac", "Jerome", "Kingsley", "Leopold", "Mortimer", "Nestor"
        ));
        defaultConfig.set("villager.names.female", Arrays.asList(
            "Aileen", "Beatrice", "Catherine", "Dorothy", "Eleanor", "Fiona", "Gertrude", "Harriet", "Iris", "Jane",
            "Katherine", "Louise", "Margot", "Nora", "Olive", "Pamela", "Quinn", "Rose", "Sylvia", "Tabitha",
            "Ursula", "Violet", "Winifred", "Ximena", "Yolanda", "Zelda", "Adelaide", "Bernice", "Clara", "Diana",
            "Estelle", "Freya", "Grace", "Hazel", "Ivy", "Josephine", "Katrina", "Lydia", "Miranda", "Natalie"
        ));
        defaultConfig.set("villager.names.neutral", Arrays.asList(
            "Alex", "Bailey", "Casey", "Dakota", "Ellis", "Finley", "Gray", "Harper", "Indigo", "Jordan",
            "Kelsey", "Logan", "Morgan", "Nova", "Owen", "Parker", "Quinn", "Riley", "Skylar", "Taylor",
            "Urban", "Val", "Whitney", "Xander", "Yale", "Zephyr"
        ));

        // Messages
        defaultConfig.set("messages.prefix", "&8[&6SentientMobs&8] &r");
        defaultConfig.set("messages.no-permission", "&cYou don't have permission to use this command.");
        defaultConfig.set("messages.lang-created", "&aLanguage file &e{lang}_lang.yml &acreated successfully.");
        defaultConfig.set("messages.lang-exists", "&cLanguage file &e{lang}_lang.yml &calready exists.");
        defaultConfig.set("messages.lang-set", "&aLanguage set to &e{lang}&a.");
        defaultConfig.set("messages.reload-success", "&aConfiguration and language reloaded successfully.");

        // Dialogue
        defaultConfig.set("villager.dialogue.dialogues", Arrays.asList(
            "The weather is lovely today! || It is, perfect for working the fields.",
            "Have you eaten yet? || Not yet, still waiting on the warehouse delivery.",
            "They say there were monsters in the forest last night. || I heard that too. Be careful out there.",
            "How have you been? || Well enough, just a little tired.",
            "Have you visited the neighboring village? || No, it is far too far to travel.",
            "The harvest is wonderful this season! || Indeed, the community chest is full of produce.",
            "Any new visitors in the village? || Looks like a traveler passed through.",
            "You seem busy today. || Yes, there is much to be done.",
            "Did you keep watch last night? || I did, and thankfully everyone is safe."
        ));

        defaultConfig.set("villager.dialogue.greetings", Arrays.asList(
            "Welcome, traveler!",
            "Hey, a guest! Greet them warmly!",
            "Oh, a visitor. May your journey be safe!",
            "Welcome to our village!",
            "A new face! Do stop by our market."
        ));

        defaultConfig.set("villager.dialogue.conversations", Arrays.asList(
            Arrays.asList(
                "Have you seen the farmer?",
                "No, I haven't.",
                "He was supposed to be in the fields.",
                "Perhaps he went to the village.",
                "I'll check there later."
            ),
            Arrays.asList(
                "Did you hear that noise?",
                "Yes, near the forest.",
                "We should probably investigate.",
                "Better stay together.",
                "Agreed, safety in numbers."
            ),
            Arrays.asList(
                "The harvest looks good this year.",
                "Indeed, the fields are full.",
                "The community chest will be well stocked.",
                "Everyone will eat well this winter.",
                "A good season makes all the difference."
            )
        ));

        try
        {
            // Save failures are logged, not thrown; createLanguageFile then finds no file and
            // reports false.
            defaultConfig.save(file);
        }
        catch (IOException e)
        {
            // Logged but not rethrown, so loadLanguage still goes on and serves the in-memory
            // defaults.
            this.plugin.getLogger().severe("Could not save default EN_lang.yml file: " + e.getMessage());
        }
    }

    public boolean createLanguageFile(String langCode)
    {
        // Validate language code
        if (langCode == null || langCode.isBlank() || !langCode.matches("[A-Za-z0-9]+"))
        {
            this.plugin.getLogger().warning("Invalid language code: " + langCode + ". Only alphanumeric characters allowed.");
            return false;
        }

        File langDir = new File(this.plugin.getDataFolder(), "lang");
        // Example: 'fr' becomes lang/FR_lang.yml.
        File newLangFile = new File(langDir, langCode.toUpperCase() + "_lang.yml");

        // An invalid code, an existing file and a failed write all return false, so callers
        // cannot tell them apart.
        if (newLangFile.exists())
            return false; // File already exists

        try
        {
            // Copy the content from EN_lang.yml to the new file
            File defaultLangFile = new File(langDir, "EN_lang.yml");
            // When EN_lang.yml exists, its current content is copied, including any edits;
            // otherwise the built-in English text is written.
            if (defaultLangFile.exists())
            {
                // Only keys stored in the file are copied; the addDefault values belong to
                // langConfig, not to this fresh config.
                YamlConfiguration config = YamlConfiguration.loadConfiguration(defaultLangFile);
                config.save(newLangFile);
            }
            else
                this.createDefaultLangFile(newLangFile);

            return newLangFile.exists();
        }
        catch (IOException e)
        {
            // Reached when saving the copy fails; on the built-in path, createDefaultLangFile logs
            // its own failure instead.
            this.plugin.getLogger().warning("Could not create language file " + newLangFile.getName() + ": " + e.getMessage());
            return false;
        }
    }

    public List<String> getMaleNames()
    {
        // Each list getter falls back to the setupDefaults list when the file lacks the key.
        return this.langConfig.getStringList("villager.names.male");
    }

    public List<String> getFemaleNames()
    {
        return this.langConfig.getStringList("villager.names.female");
    }

    public List<String> getNeutralNames()
    {
        return this.langConfig.getStringList("villager.names.neutral");
    }

    public List<String> getDialogues()
    {
        return this.langConfig.getStringList("villager.dialogue.dialogues");
    }

    public List<String> getGreetings()
    {
        return this.langConfig.getStringList("villager.dialogue.greetings");
    }

    /**
     * Builds fresh lists from the raw YAML rather than trusting its shape, since the file may hold
     * anything under this key.
     */
    public List<List<String>> getConversationSequences()
    {
        // getList also falls back to the registered default, so null means no list was found in
        // the file or among the defaults.
        List<?> raw = this.langConfig.getList("villager.dialogue.conversations");
        if (raw == null)
            return new ArrayList<>();

        List<List<String>> result = new ArrayList<>();
        for (Object obj : raw)
        {
            // Entries that are not lists are skipped rather than failing the whole read.
            if (obj instanceof List<?> list)
            {
                List<String> sequence = new ArrayList<>();
                for (Object line : list)
                {
                    // Blank and non-text lines are dropped and kept lines are trimmed, e.g. [' Hi
                    // ', '', 'Bye'] becomes ['Hi', 'Bye'].
                    if (line instanceof String s && !s.trim().isEmpty())
                        sequence.add(s.trim());
                }
                // A conversation needs at least two lines
                if (sequence.size() >= 2)
                    result.add(sequence);
            }
        }
        // A new list is built on each call, so callers may change it without touching the loaded
        // config.
        return result;
    }

    public String getMessage(String path)
    {
        // A key the file lacks reads its default from setupDefaults; one missing from both returns
        // a visible placeholder that names the path, shown in red after translation.
        String msg = this.langConfig.getString("messages." + path);
        if (msg == null)
            msg = "&cMessage not found: " + path;
        // Turns '&' codes into chat colour codes, e.g. '&c' into red.
        return ChatColor.translateAlternateColorCodes('&', msg);
    }

    public String getPrefix()
    {
        // The prefix is an ordinary message key, so each language file can override it like any
        // other.
        return this.getMessage("prefix");
    }

    public String getCurrentLang()
    {
        return this.currentLang;
    }
}
