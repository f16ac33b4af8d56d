/*
 * Decides whether a free-text search query matches an item, given the item's display texts and ids
 * as search fields. Query and fields are both lowercased, with German umlauts spelled out and
 * other diacritics removed, and then every query term must be satisfied. Terms with ':', '_' or
 * '/' must appear as boundary-anchored prefixes in the joined fields. Words found in the alias
 * table must have all their concepts covered by the item's label, and any other word must be a
 * prefix of some field word. The item's concepts come from direct aliases, German compound heads,
 * material prefixes, ore names and a few id families, all held in static tables built at class
 * initialization and only read afterwards.
 */
package de.ixvenia.dtccore.api;

import java.text.Normalizer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ItemSearchApi {
   /**
    * A word is a maximal run of Unicode letters and digits, so '_', ':', '-', '.' and '/' all
    * split words; 'iron_door' yields 'iron' and 'door'.
    */
   private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}]+");
   /**
    * Lowercase namespace:path shape; fields are normalized to lowercase before it is applied, so
    * capitalized ids still match.
    */
   private static final Pattern ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");
   /**
    * Runs of combining marks, stripped after NFD decomposition in normalize.
    */
   private static final Pattern MARK = Pattern.compile("\\p{M}+");
   /**
    * Maps each listed word and each concept name to that concept's immutable set of meanings,
    * which is the concept plus its listed parents.
    */
   private static final Map<String, Set<String>> ALIASES = aliases();
   /**
    * German compound endings mapped to concept names; addLabelConcepts picks the longest key that
    * a label word ends with. Every value here is a concept defined in aliases(), so the ALIASES
    * lookup made with it never yields null.
    */
   private static final Map<String, String> COMPOUND_HEADS = Map.ofEntries(
      Map.entry("kettensaege", "chainsaw"), Map.entry("motorsaege", "powered_saw"), Map.entry("handsaege", "handsaw"),
      Map.entry("kreissaege", "circular_saw"), Map.entry("saegen", "saw"), Map.entry("saege", "saw"),
      Map.entry("tueren", "door"), Map.entry("tuer", "door"), Map.entry("spitzhacken", "pickaxe"),
      Map.entry("spitzhacke", "pickaxe"), Map.entry("aexte", "axe"), Map.entry("axt", "axe"), Map.entry("schwerter", "sword"),
      Map.entry("schwert", "sword"), Map.entry("messer", "knife"), Map.entry("haemmer", "hammer"), Map.entry("hammer", "hammer"),
      Map.entry("schaufeln", "shovel"), Map.entry("schaufel", "shovel"), Map.entry("hacken", "hoe"), Map.entry("hacke", "hoe"),
      Map.entry("bohrer", "drill"), Map.entry("kanister", "canister"), Map.entry("flaschen", "bottle"), Map.entry("flasche", "bottle"),
      Map.entry("verbaende", "bandage"), Map.entry("verband", "bandage"), Map.entry("helme", "helmet"), Map.entry("helm", "helmet"),
      Map.entry("handschuh", "gloves"), Map.entry("handschuhe", "gloves"), Map.entry("stiefel", "boots"), Map.entry("buecher", "book"),
      Map.entry("buch", "book"), Map.entry("baenke", "bench"), Map.entry("bank", "bench"), Map.entry("barren", "ingot"),
      Map.entry("platten", "plate"), Map.entry("platte", "plate"), Map.entry("stangen", "rod"), Map.entry("stange", "rod"),
      Map.entry("schrott", "scrap"), Map.entry("pulver", "powder"), Map.entry("rahmen", "frame"), Map.entry("waende", "wall"),
      Map.entry("wand", "wall"), Map.entry("kisten", "crate"), Map.entry("kiste", "crate"), Map.entry("truhen", "chest"),
      Map.entry("truhe", "chest"), Map.entry("treppen", "stairs"), Map.entry("treppe", "stairs"), Map.entry("stufen", "slab"),
      Map.entry("stufe", "slab"), Map.entry("ziegel", "brick"), Map.entry("bloecke", "block"), Map.entry("block", "block"),
      Map.entry("gitter", "bars"), Map.entry("naegel", "nail"), Map.entry("nagel", "nail"), Map.entry("rohre", "pipe"),
      Map.entry("rohr", "pipe"), Map.entry("draehte", "wire"), Map.entry("draht", "wire"), Map.entry("regale", "shelf"),
      Map.entry("regal", "shelf"), Map.entry("tische", "table"), Map.entry("tisch", "table"), Map.entry("stuehle", "chair"),
      Map.entry("stuhl", "chair"), Map.entry("zaeune", "fence"), Map.entry("zaun", "fence"), Map.entry("bretter", "plank"),
      Map.entry("brett", "plank"), Map.entry("balken", "beam"), Map.entry("leitungen", "pipe"), Map.entry("leitung", "pipe"),
      Map.entry("pumpen", "pump"), Map.entry("pumpe", "pump"), Map.entry("spender", "dispenser"), Map.entry("schraenke", "cabinet"),
      Map.entry("schrank", "cabinet"), Map.entry("boote", "boat"), Map.entry("boot", "boat"));
   /**
    * Id prefixes that give an item a concept even when its label lacks the word. Each key is
    * tested on its own, so an id starting with 'b7_arsenal:ammo_' gets both the ammo and the
    * firearm concepts.
    */
   private static final Map<String, String> ITEM_FAMILIES = Map.of(
      "b7_survival:special_book_", "book", "b7_survival:knowledge_magazine_", "magazine",
      "b7_survival:weapon_mod_", "weapon_mod", "b7_gear:chainsaw", "chainsaw", "b7_arsenal:", "firearm", "b7_arsenal:ammo_", "ammo");
   /**
    * Leading materials of compounds such as 'eisenplatte'; each one is an alias key, so it maps
    * straight to its concept.
    */
   private static final List<String> MATERIAL_PREFIXES = List.of("wasser", "benzin", "milch", "eisen", "stahl",
      "kupfer", "glas", "holz", "stein", "schwefel", "chemie");

   private ItemSearchApi() {
   }

   public static boolean matches(String query, String... searchFields) {
      // Normalizing first makes 'Säge', 'SAEGE' and 'saege' equal; a null or all-whitespace query
      // matches every item.
      String normalizedQuery = normalize(query).strip();
      if (normalizedQuery.isEmpty()) {
         return true;
      } else {
         // labelConcepts collects what the item means, words collects field words for prefix
         // matching of non-alias query words, and raw joins all normalized fields, each behind a
         // space, for id terms.
         Set<String> labelConcepts = new HashSet<>();
         Set<String> words = new HashSet<>();
         StringBuilder raw = new StringBuilder();
         // A null field array leaves all three empty, so any non-empty query then returns false.
         if (searchFields != null) {
            for (String field : searchFields) {
               String text = normalize(field);
               raw.append(' ').append(text);

               // Family concepts are read from the whole field, ids included, unlike the label
               // concepts below.
               for (Map.Entry<String, String> family : ITEM_FAMILIES.entrySet()) {
                  if (idPrefixMatches(family.getKey(), text)) {
                     labelConcepts.addAll(ALIASES.get(family.getValue()));
                  }
               }

               Set<String> technicalWords = new HashSet<>();
               addWords(text, technicalWords);
               // Words from ids or trailing data that are alias keys are dropped, so they count
               // only if they also appear in the label; 'minecraft:iron_door' alone contributes
               // 'minecraft' but neither 'iron' nor 'door'.
               technicalWords.removeIf(ALIASES::containsKey);
               words.addAll(technicalWords);
               // The label ends before any '{' and has its resource ids blanked out.
               int patch = text.indexOf(123);
               String label = ID.matcher(patch < 0 ? text : text.substring(0, patch)).replaceAll(" ");
               // Label words are kept even when they are alias keys, so a partial query such as
               // 'doo', which is no alias, still finds a label 'Door'.
               Matcher names = WORD.matcher(label);

               while (names.find()) {
                  words.add(names.group());
                  addLabelConcepts(names.group(), labelConcepts, words);
               }
            }
         }

         boolean sawTerm = false;

         // Every term must hold; the first failing term ends the search with false.
         for (String term : normalizedQuery.split("\\s+")) {
            // Terms containing ':', '_' or '/' are matched as id prefixes.
            if (term.indexOf(58) >= 0 || term.indexOf(95) >= 0 || term.indexOf(47) >= 0) {
               sawTerm = true;
               // Id terms are checked against all fields joined together, so they may match an id
               // in any field.
               if (!idPrefixMatches(term, raw.toString())) {
                  return false;
               }
            } else {
               // A term may hold several words, such as 'iron-door', and each word is checked on
               // its own.
               Matcher terms = WORD.matcher(term);

               while (terms.find()) {
                  sawTerm = true;
                  String word = terms.group();
                  Set<String> meanings = ALIASES.get(word);
                  if (meanings != null) {
                     // A known word needs all of its meanings among the item's concepts, so
                     // general queries match specific items but not the reverse: 'saege' means
                     // {saw} and matches a 'Kettensäge' label, while 'kettensaege' also needs
                     // chainsaw, powered_saw and motor and fails on a plain 'Säge'.
                     if (!labelConcepts.containsAll(meanings)) {
                        return false;
                     }
                  } else if (words.stream().noneMatch(candidate -> candidate.startsWith(word))) {
                     return false;
                  }
               }
            }
         }

         // A query made only of non-word characters, such as '!!', yields no term and matches
         // nothing.
         return sawTerm;
      }
   }

   /**
    * Tests whether term occurs in raw at an id boundary, meaning at the very start or after a
    * character that idCharacter rejects, such as a space or ':'. Only the left edge is checked, so
    * the term acts as a prefix: 'b7_gear:chainsaw' matches ' b7_gear:chainsaw_mk2' but not
    * 'xb7_gear:chainsaw'. Each later occurrence is also tried, so a rejected early one does not
    * hide a valid one.
    */
   private static boolean idPrefixMatches(String term, String raw) {
      for (int at = raw.indexOf(term); at >= 0; at = raw.indexOf(term, at + 1)) {
         if ((at == 0 || !idCharacter(raw.charAt(at - 1)))) {
            return true;
         }
      }

      return false;
   }

   /**
    * Characters that can continue an id; ':' is not among them, so a term may also start right
    * after a namespace separator.
    */
   private static boolean idCharacter(char c) {
      return Character.isLetterOrDigit(c) || c == '_' || c == '/' || c == '.' || c == '-';
   }

   private static void addWords(String text, Set<String> result) {
      Matcher matcher = WORD.matcher(text);

      while (matcher.find()) {
         result.add(matcher.group());
      }
   }

   /**
    * Adds the concepts of one label word to result. A direct alias wins outright and skips the
    * compound and ore rules.
    */
   private static void addLabelConcepts(String word, Set<String> result, Set<String> words) {
      Set<String> direct = ALIASES.get(word);
      if (direct != null) {
         result.addAll(direct);
      } else {
         String head = null;

         for (String candidate : COMPOUND_HEADS.keySet()) {
            // Picks the longest head that the word ends with and is strictly longer than:
            // 'holzkettensaege' ends with both 'saege' and 'kettensaege' and gets chainsaw, while
            // a bare 'saege' is left to the direct alias.
            if (word.endsWith(candidate) && word.length() > candidate.length() && (head == null || candidate.length() > head.length())) {
               head = candidate;
            }
         }

         if (head != null) {
            result.addAll(ALIASES.get(COMPOUND_HEADS.get(head)));
            // The head also becomes a word, so a prefix query such as 'plat' finds 'eisenplatte'
            // through 'platte'.
            words.add(head);

            for (String material : MATERIAL_PREFIXES) {
               // The material must fit before the head without overlap: 'eisenplatte' has 11
               // characters, more than 5 + 6 - 1 = 10, so it gains the iron concepts as well as
               // plate.
               if (word.startsWith(material) && word.length() > material.length() + head.length() - 1) {
                  result.addAll(ALIASES.get(material));
               }
            }
         }

         // Ores are recognized only as an exact material plus 'erz', so 'eisenerz' gives both ore
         // and iron; this runs whether or not a compound head was found.
         if (word.endsWith("erz")) {
            for (String material : List.of("eisen", "kupfer", "schwefel", "gold", "silber", "blei", "zinn", "kohle")) {
               if (word.equals(material + "erz")) {
                  result.addAll(ALIASES.get("ore"));
                  result.addAll(ALIASES.get(material));
               }
            }
         }
      }
   }

   /**
    * Lowercases with the root locale, spells out umlauts and 'ß', then decomposes and drops
    * combining marks, so 'Tür' becomes 'tuer' rather than 'tur' while 'é' becomes 'e'. The NFC
    * step first joins a decomposed 'u' and its diaeresis, so the umlaut replacement also sees that
    * form. Null becomes the empty string.
    */
   private static String normalize(String text) {
      if (text == null) {
         return "";
      } else {
         String german = Normalizer.normalize(text, Normalizer.Form.NFC).toLowerCase(Locale.ROOT);
         german = german.replace("ä", "ae").replace("ö", "oe").replace("ü", "ue").replace("ß", "ss");
         return MARK.matcher(Normalizer.normalize(german, Normalizer.Form.NFD)).replaceAll("");
      }
   }

   /**
    * Builds the alias table once and returns an unmodifiable copy.
    */
   private static Map<String, Set<String>> aliases() {
      Map<String, Set<String>> result = new HashMap<>();
      group(result, "saw", "saege saegen saw saws");
      group(result, "powered_saw", "motorsaege motorsaegen powersaw", "saw", "motor");
      // Parents are not expanded transitively, so chainsaw lists saw and motor itself besides
      // powered_saw.
      group(result, "chainsaw", "kettensaege kettensaegen chainsaw chainsaws", "powered_saw", "saw", "motor");
      group(result, "handsaw", "handsaege handsaegen handsaw handsaws", "saw");
      group(result, "circular_saw", "kreissaege kreissaegen circularsaw", "saw", "motor");
      group(result, "motor", "motor motoren engine engines powered power");
      group(result, "door", "tuer tueren door doors");
      group(result, "turret", "geschuetzturm geschuetztuerme turret turrets", "tower");
      group(result, "tower", "turm tuerme tower towers");
      group(result, "axe", "axt aexte beil beile hatchet hatchets axe axes");
      group(result, "pickaxe", "spitzhacke spitzhacken pickaxe pickaxes");
      group(result, "hoe", "hacke hacken hoe hoes");
      group(result, "hammer", "hammer haemmer hammer hammers");
      group(result, "shovel", "schaufel schaufeln spaten shovel shovels spade spades");
      group(result, "drill", "bohrer drill drills");
      group(result, "auger", "erdbohrer auger augers", "drill", "motor");
      group(result, "knife", "messer knife knives");
      group(result, "sword", "schwert schwerter sword swords");
      group(result, "spear", "speer speere spear spears");
      group(result, "club", "keule keulen club clubs");
      group(result, "bow", "bogen boegen bow bows");
      group(result, "crossbow", "armbrust armbrueste crossbow crossbows");
      group(result, "weapon_mod", "waffenmod waffenmods attachment attachments");
      group(result, "firearm", "schusswaffe schusswaffen firearm firearms gun guns");
      group(result, "pistol", "pistole pistolen pistol pistols handgun handguns");
      group(result, "rifle", "gewehr gewehre rifle rifles");
      group(result, "shotgun", "schrotflinte schrotflinten shotgun shotguns");
      group(result, "ammo", "munition ammo ammunition");
      group(result, "cartridge", "patrone patronen cartridge cartridges", "ammo");
      group(result, "bullet", "kugel kugeln bullet bullets", "ammo");
      group(result, "arrow", "pfeil pfeile arrow arrows", "ammo");
      group(result, "bolt", "bolzen bolt bolts");
      group(result, "bottle", "flasche flaschen bottle bottles");
      group(result, "canister", "kanister canister canisters jerrycan jerrycans");
      group(result, "water", "wasser water");
      group(result, "gasoline", "benzin gasoline petrol");
      group(result, "milk", "milch milk");
      group(result, "bandage", "verband verbaende bandage bandages");
      group(result, "medicine", "medizin medikament medikamente medicine");
      group(result, "firstaid", "erstehilfe firstaid medkit medkits");
      group(result, "helmet", "helm helme helmet helmets");
      group(result, "gloves", "handschuh handschuhe glove gloves");
      group(result, "boots", "stiefel boots");
      group(result, "pants", "hose hosen pants trousers");
      group(result, "jacket", "jacke jacken jacket jackets");
      group(result, "armor", "ruestung armor armour");
      group(result, "backpack", "rucksack rucksaecke backpack backpacks");
      group(result, "book", "buch buecher book books");
      group(result, "magazine", "zeitschrift zeitschriften fachheft fachhefte magazine magazines");
      group(result, "forge", "schmiede forge forges");
      group(result, "workbench", "werkbank werkbaenke workbench workbenches", "bench");
      group(result, "bench", "bank baenke bench benches");
      group(result, "chemistry", "chemie chemistry");
      group(result, "furnace", "ofen oefen furnace furnaces");
      group(result, "generator", "generator generatoren generators");
      group(result, "battery", "batterie batterien battery batteries");
      group(result, "cable", "kabel cable cables");
      group(result, "lockpick", "dietrich dietrichs lockpick lockpicks");
      group(result, "wrench", "schraubenschluessel wrench wrenches");
      group(result, "scrap", "schrott scrap");
      group(result, "iron", "eisen eisern eiserne eisernen eiserner iron");
      group(result, "steel", "stahl steel");
      group(result, "copper", "kupfer copper");
      group(result, "gold", "gold");
      group(result, "silver", "silber silver");
      group(result, "lead", "blei lead");
      group(result, "tin", "zinn tin");
      group(result, "coal", "kohle coal");
      group(result, "sulfur", "schwefel sulfur sulphur");
      group(result, "ore", "erz erze ore ores");
      group(result, "ingot", "barren ingot ingots");
      group(result, "plate", "platte platten plate plates");
      group(result, "rod", "stange stangen rod rods");
      group(result, "wood", "holz wood wooden");
      group(result, "stone", "stein steine stone stones");
      group(result, "cobblestone", "bruchstein cobblestone", "stone");
      group(result, "glass", "glas glass");
      group(result, "sand", "sand");
      group(result, "clay", "ton clay");
      group(result, "powder", "pulver powder");
      group(result, "gunpowder", "schwarzpulver gunpowder", "powder");
      group(result, "glue", "kleber leim glue");
      group(result, "frame", "rahmen frame frames");
      group(result, "wall", "wand waende wall walls");
      group(result, "crate", "kiste kisten crate crates");
      group(result, "chest", "truhe truhen chest chests");
      group(result, "stairs", "treppe treppen stairs stair");
      group(result, "slab", "stufe stufen slab slabs");
      group(result, "brick", "ziegel brick bricks");
      group(result, "block", "block bloecke blocks");
      group(result, "bars", "gitter bars");
      group(result, "nail", "nagel naegel nail nails");
      group(result, "pipe", "rohr rohre leitung leitungen pipe pipes");
      group(result, "wire", "draht draehte wire wires");
      group(result, "shelf", "regal regale shelf shelves");
      group(result, "table", "tisch tische table tables");
      group(result, "chair", "stuhl stuehle chair chairs");
      group(result, "fence", "zaun zaeune fence fences");
      group(result, "plank", "brett bretter plank planks");
      group(result, "beam", "balken beam beams");
      group(result, "pump", "pumpe pumpen pump pumps");
      group(result, "dispenser", "spender dispenser dispensers");
      group(result, "cabinet", "schrank schraenke cabinet cabinets cupboard cupboards");
      group(result, "boat", "boote boat boats");
      group(result, "apple", "apfel aepfel apple apples");
      group(result, "egg", "ei eier egg eggs");
      return Map.copyOf(result);
   }

   /**
    * Binds concept and each space-separated word to one shared immutable set holding the parents
    * and the concept. Because put replaces, a word listed in a later group takes that group's
    * meaning; a word repeated within one group, such as 'hammer', does no harm.
    */
   private static void group(Map<String, Set<String>> target, String concept, String words, String... parents) {
      Set<String> meanings = new LinkedHashSet<>(List.of(parents));
      meanings.add(concept);
      Set<String> immutable = Set.copyOf(meanings);
      target.put(concept, immutable);

      for (String word : words.split(" ")) {
         target.put(word, immutable);
      }
   }
}
