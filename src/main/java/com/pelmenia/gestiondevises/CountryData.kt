/*
 * Parses a fixed pipe-delimited table of countries into one list, built once when the file is
 * first used, and answers every lookup here from that list. Each row gives an ISO code, a French
 * name, a dial code, an example local number and a currency. The functions use it to pick a
 * country by code, to build flag emoji and to list or suggest currencies. phoneValidationMessage
 * checks a local number against a per-country PhoneRule, or against the digit count of the example
 * when no rule exists. completeOfficePhone puts the chosen dial code in front of a stored local
 * number.
 */
package com.pelmenia.gestiondevises

import java.util.Locale

/**
 * Rows are code|name|dial|example|currency. Several rows share a dial code ("+1", "+7", "+39") or
 * a currency. Lookups that take the first match therefore depend on the row order here.
 */
private val PHONE_COUNTRIES = """
AF|Afghanistan|+93|70 123 4567|AFN
AL|Albanie|+355|67 123 4567|ALL
DZ|Algérie|+213|551 23 45 67|DZD
AD|Andorre|+376|312 345|EUR
DE|Allemagne|+49|151 23456789|EUR
AO|Angola|+244|923 123 456|AOA
AG|Antigua-et-Barbuda|+1-268|268 464 1234|XCD
AR|Argentine|+54|9 11 1234 5678|ARS
AM|Arménie|+374|77 123456|AMD
AU|Australie|+61|412 345 678|AUD
AT|Autriche|+43|664 123456|EUR
AZ|Azerbaïdjan|+994|50 123 45 67|AZN
BS|Bahamas|+1-242|242 359 1234|BSD
BH|Bahreïn|+973|3600 1234|BHD
BD|Bangladesh|+880|1712 345678|BDT
BB|Barbade|+1-246|246 250 1234|BBD
BE|Belgique|+32|470 12 34 56|EUR
BZ|Belize|+501|622 1234|BZD
BJ|Bénin|+229|90 12 34 56|XOF
BT|Bhoutan|+975|17 123 456|BTN
BY|Biélorussie|+375|29 123 45 67|BYN
MM|Birmanie|+95|9 123 456 789|MMK
BO|Bolivie|+591|7 123 4567|BOB
BA|Bosnie-Herzégovine|+387|61 123 456|BAM
BW|Botswana|+267|71 123 456|BWP
BR|Brésil|+55|11 91234 5678|BRL
BN|Brunei|+673|712 3456|BND
BG|Bulgarie|+359|87 123 4567|BGN
BF|Burkina Faso|+226|70 12 34 56|XOF
BI|Burundi|+257|79 123 456|BIF
KH|Cambodge|+855|12 345 678|KHR
CM|Cameroun|+237|6 93 56 78 76|XAF
CA|Canada|+1|416 555 0123|CAD
CV|Cap-Vert|+238|991 12 34|CVE
CF|Centrafrique|+236|70 12 34 56|XAF
CL|Chili|+56|9 1234 5678|CLP
CN|Chine|+86|138 0013 8000|CNY
CY|Chypre|+357|96 123456|EUR
CO|Colombie|+57|300 123 4567|COP
KM|Comores|+269|321 23 45|KMF
CG|Congo|+242|06 123 45 67|XAF
CD|Congo RDC|+243|81 234 5678|CDF
KR|Corée du Sud|+82|10 1234 5678|KRW
KP|Corée du Nord|+850|191 123 4567|KPW
CR|Costa Rica|+506|8312 3456|CRC
CI|Côte d’Ivoire|+225|07 12 34 56 78|XOF
HR|Croatie|+385|91 123 4567|EUR
CU|Cuba|+53|5 123 4567|CUP
DK|Danemark|+45|20 12 34 56|DKK
DJ|Djibouti|+253|77 12 34 56|DJF
DM|Dominique|+1-767|767 225 1234|XCD
EG|Égypte|+20|10 1234 5678|EGP
SV|El Salvador|+503|7012 3456|USD
AE|Émirats arabes unis|+971|50 123 4567|AED
EC|Équateur|+593|99 123 4567|USD
ER|Érythrée|+291|7 123 456|ERN
ES|Espagne|+34|612 34 56 78|EUR
EE|Estonie|+372|5123 4567|EUR
SZ|Eswatini|+268|7612 3456|SZL
US|États-Unis|+1|202 555 0123|USD
ET|Éthiopie|+251|91 123 4567|ETB
FJ|Fidji|+679|701 2345|FJD
FI|Finlande|+358|40 123 4567|EUR
FR|France|+33|6 12 34 56 78|EUR
GA|Gabon|+241|06 12 34 56|XAF
GM|Gambie|+220|301 2345|GMD
GE|Géorgie|+995|555 12 34 56|GEL
GH|Ghana|+233|24 123 4567|GHS
GR|Grèce|+30|691 234 5678|EUR
GD|Grenade|+1-473|473 405 1234|XCD
GT|Guatemala|+502|5123 4567|GTQ
GN|Guinée|+224|620 12 34 56|GNF
GW|Guinée-Bissau|+245|955 12 34 56|XOF
GQ|Guinée équatoriale|+240|222 123 456|XAF
GY|Guyana|+592|609 1234|GYD
HT|Haïti|+509|34 12 3456|HTG
HN|Honduras|+504|9123 4567|HNL
HU|Hongrie|+36|20 123 4567|HUF
IN|Inde|+91|98765 43210|INR
ID|Indonésie|+62|812 3456 7890|IDR
IQ|Irak|+964|770 123 4567|IQD
IR|Iran|+98|912 123 4567|IRR
IE|Irlande|+353|85 123 4567|EUR
IS|Islande|+354|611 1234|ISK
IL|Israël|+972|50 123 4567|ILS
IT|Italie|+39|320 123 4567|EUR
JM|Jamaïque|+1-876|876 210 1234|JMD
JP|Japon|+81|90 1234 5678|JPY
JO|Jordanie|+962|79 123 4567|JOD
KZ|Kazakhstan|+7|701 123 4567|KZT
KE|Kenya|+254|712 123456|KES
KI|Kiribati|+686|720 12345|AUD
KW|Koweït|+965|500 12345|KWD
KG|Kirghizistan|+996|700 123 456|KGS
LA|Laos|+856|20 1234 5678|LAK
LS|Lesotho|+266|5012 3456|LSL
LV|Lettonie|+371|21 234 567|EUR
LB|Liban|+961|3 123 456|LBP
LR|Liberia|+231|77 123 4567|LRD
LY|Libye|+218|91 123 4567|LYD
LI|Liechtenstein|+423|660 123 456|CHF
LT|Lituanie|+370|612 34567|EUR
LU|Luxembourg|+352|621 123 456|EUR
MK|Macédoine du Nord|+389|70 123 456|MKD
MG|Madagascar|+261|32 12 345 67|MGA
MY|Malaisie|+60|12 345 6789|MYR
MW|Malawi|+265|991 23 45 67|MWK
MV|Maldives|+960|771 2345|MVR
ML|Mali|+223|70 12 34 56|XOF
MT|Malte|+356|9912 3456|EUR
MA|Maroc|+212|6 12 34 56 78|MAD
MH|Marshall|+692|235 1234|USD
MU|Maurice|+230|5251 2345|MUR
MR|Mauritanie|+222|22 12 34 56|MRU
MX|Mexique|+52|55 1234 5678|MXN
FM|Micronésie|+691|350 1234|USD
MD|Moldavie|+373|621 12345|MDL
MC|Monaco|+377|6 12 34 56 78|EUR
MN|Mongolie|+976|8812 3456|MNT
ME|Monténégro|+382|67 123 456|EUR
MZ|Mozambique|+258|82 123 4567|MZN
NA|Namibie|+264|81 123 4567|NAD
NR|Nauru|+674|555 1234|AUD
NP|Népal|+977|9841 234567|NPR
NI|Nicaragua|+505|8123 4567|NIO
NE|Niger|+227|93 12 34 56|XOF
NG|Nigéria|+234|803 123 4567|NGN
NO|Norvège|+47|406 12 345|NOK
NZ|Nouvelle-Zélande|+64|21 123 4567|NZD
OM|Oman|+968|9212 3456|OMR
UG|Ouganda|+256|772 123456|UGX
UZ|Ouzbékistan|+998|90 123 45 67|UZS
PK|Pakistan|+92|300 1234567|PKR
PS|Palestine|+970|59 123 4567|ILS
PW|Palaos|+680|620 1234|USD
PA|Panama|+507|6123 4567|PAB
PG|Papouasie-Nouvelle-Guinée|+675|7012 3456|PGK
PY|Paraguay|+595|981 123456|PYG
NL|Pays-Bas|+31|6 1234 5678|EUR
PE|Pérou|+51|912 345 678|PEN
PH|Philippines|+63|917 123 4567|PHP
PL|Pologne|+48|512 345 678|PLN
PT|Portugal|+351|912 345 678|EUR
QA|Qatar|+974|3312 3456|QAR
DO|République dominicaine|+1-809|809 555 1234|DOP
CZ|République tchèque|+420|601 123 456|CZK
RO|Roumanie|+40|712 345 678|RON
GB|Royaume-Uni (Angleterre)|+44|7400 123456|GBP
RU|Russie|+7|912 123 4567|RUB
RW|Rwanda|+250|788 123 456|RWF
KN|Saint-Christophe-et-Niévès|+1-869|869 465 1234|XCD
XK|Kosovo|+383|43 123 456|EUR
SM|Saint-Marin|+378|66 123 456|EUR
VC|Saint-Vincent-et-les-Grenadines|+1-784|784 430 1234|XCD
LC|Sainte-Lucie|+1-758|758 284 1234|XCD
SB|Salomon|+677|742 1234|SBD
WS|Samoa|+685|721 2345|WST
ST|Sao Tomé-et-Principe|+239|981 2345|STN
SA|Arabie saoudite|+966|50 123 4567|SAR
SN|Sénégal|+221|77 123 45 67|XOF
RS|Serbie|+381|60 123 4567|RSD
SC|Seychelles|+248|2 510 123|SCR
SL|Sierra Leone|+232|76 123456|SLE
SG|Singapour|+65|8123 4567|SGD
SK|Slovaquie|+421|912 123 456|EUR
SI|Slovénie|+386|31 123 456|EUR
SO|Somalie|+252|61 123 4567|SOS
SD|Soudan|+249|91 123 4567|SDG
SS|Soudan du Sud|+211|97 123 4567|SSP
LK|Sri Lanka|+94|77 123 4567|LKR
ZA|Afrique du Sud|+27|82 123 4567|ZAR
SE|Suède|+46|70 123 45 67|SEK
CH|Suisse|+41|79 123 45 67|CHF
SR|Suriname|+597|741 2345|SRD
SY|Syrie|+963|944 123 456|SYP
TJ|Tadjikistan|+992|91 123 4567|TJS
TW|Taïwan|+886|912 345 678|TWD
TZ|Tanzanie|+255|712 123 456|TZS
TD|Tchad|+235|63 12 34 56|XAF
TH|Thaïlande|+66|81 234 5678|THB
TL|Timor-Leste|+670|7721 2345|USD
TG|Togo|+228|90 12 34 56|XOF
TO|Tonga|+676|771 2345|TOP
TT|Trinité-et-Tobago|+1-868|868 291 1234|TTD
TN|Tunisie|+216|20 123 456|TND
TM|Turkménistan|+993|65 123 456|TMT
TR|Turquie|+90|532 123 4567|TRY
TV|Tuvalu|+688|901 234|AUD
UA|Ukraine|+380|50 123 456|UAH
UY|Uruguay|+598|94 123 456|UYU
VU|Vanuatu|+678|591 2345|VUV
VA|Vatican|+39|06 698 12345|EUR
VE|Venezuela|+58|412 123 4567|VES
VN|Viêt Nam|+84|91 234 56 78|VND
YE|Yémen|+967|712 345 678|YER
ZM|Zambie|+260|95 123 4567|ZMW
ZW|Zimbabwe|+263|71 234 5678|USD
""".trimIndent().lineSequence().mapNotNull { line ->
    val fields = line.split('|')
    // A row is kept only when it splits into exactly five fields, so a stray '|' in a name
    // silently drops that country.
    if (fields.size == 5) PhoneCountry(fields[0], fields[1], fields[2], fields[3], fields[4]) else null
}.toList()

fun phoneCountries(): List<PhoneCountry> = PHONE_COUNTRIES
/**
 * The code is upper-cased, so "fr" finds France. An unknown code such as "ZZ" falls back to the ML
 * row, and first{} throws if that row is ever removed.
 */
fun phoneCountry(code: String): PhoneCountry = PHONE_COUNTRIES.firstOrNull { it.code == code.uppercase(Locale.ROOT) } ?: PHONE_COUNTRIES.first { it.code == "ML" }

/**
 * Without English the French name from the table is returned. Otherwise the JDK's US-English
 * display name for the ISO code is used.
 */
fun localizedCountryName(country: PhoneCountry, english: Boolean): String {
    if (!english) return country.name
    val localized = Locale("", country.code).getDisplayCountry(Locale.US)
    // A blank result, for a code the JDK has no name for, falls back to the French table name.
    return localized.ifBlank { country.name }
}

/**
 * Builds a flag from two regional indicator symbols, each 0x1F1E6 plus the letter's offset from
 * 'A'. For "fr", F gives 0x1F1E6+5 and R gives 0x1F1E6+17. Both code points lie above the BMP, so
 * each becomes a surrogate pair and the string holds four chars.
 */
fun countryFlag(code: String): String {
    val clean = code.uppercase(Locale.ROOT)
    // Anything other than two ASCII letters after upper-casing, such as "" or "F1", gets the plain
    // white flag.
    if (clean.length != 2 || clean.any { it !in 'A'..'Z' }) return "🏳"
    val first = Character.toChars(0x1F1E6 + (clean[0] - 'A'))
    val second = Character.toChars(0x1F1E6 + (clean[1] - 'A'))
    return String(buildList {
        addAll(first.toList())
        addAll(second.toList())
    }.toCharArray())
}

/**
 * Currencies used by several countries get a fixed flag, EUR the European one and XOF the one for
 * ML. Any other currency takes the flag of the first table row with that currency. XAF, for
 * example, resolves to CM, the first XAF row. An unknown currency gets the white flag.
 */
fun currencyFlag(currency: String): String = when (currency.uppercase(Locale.ROOT)) {
    "EUR" -> "🇪🇺"
    "USD" -> countryFlag("US")
    "GBP" -> countryFlag("GB")
    "CHF" -> countryFlag("CH")
    "JPY" -> countryFlag("JP")
    "CNY" -> countryFlag("CN")
    "CAD" -> countryFlag("CA")
    "AED" -> countryFlag("AE")
    "XOF" -> countryFlag("ML")
    "MAD" -> countryFlag("MA")
    else -> PHONE_COUNTRIES.firstOrNull { it.currency == currency.uppercase(Locale.ROOT) }?.let { countryFlag(it.code) } ?: "🏳"
}

/**
 * These ten codes are always offered by knownCurrencies unless hidden. In currencySuggestions they
 * are the only ones listed for an empty query, together with the extras.
 */
private val COMMON_CURRENCIES = listOf("EUR", "USD", "XOF", "GBP", "MAD", "CAD", "CHF", "JPY", "CNY", "AED")

/**
 * Case-insensitive: a currency counts if it is in the common list or used by any table row.
 */
fun isRecognizedCurrency(currency: String): Boolean {
    val clean = currency.uppercase(Locale.ROOT)
    return clean in COMMON_CURRENCIES || PHONE_COUNTRIES.any { it.currency == clean }
}

/**
 * The result is the common list plus those extras that are recognised currencies, all upper-cased.
 * Hidden codes are removed and duplicates dropped. Codes named in preferredOrder come first in
 * that order, and the rest follow alphabetically. With preferredOrder ["usd","xof"] and no extras,
 * the result is USD, XOF, AED, CAD, CHF, CNY, EUR, GBP, JPY, MAD.
 */
fun knownCurrencies(
    extra: Collection<String> = emptyList(),
    preferredOrder: Collection<String> = emptyList(),
    hidden: Collection<String> = emptyList(),
): List<String> {
    val hiddenSet = hidden.map { it.uppercase(Locale.ROOT) }.toSet()
    // If a code appears twice in preferredOrder, toMap keeps its later index.
    val preferredRank = preferredOrder.map { it.uppercase(Locale.ROOT) }
        .mapIndexed { index, currency -> currency to index }
        .toMap()
    // Extras that are not recognised currencies are dropped before the three-letter check, so an
    // unknown code never appears even if it is preferred.
    return (COMMON_CURRENCIES + extra.map { it.uppercase(Locale.ROOT) }.filter { isRecognizedCurrency(it) })
        .filter { it.matches(Regex("[A-Z]{3}")) && it !in hiddenSet }
        .distinct()
        .sortedWith(compareBy<String> { preferredRank[it] ?: Int.MAX_VALUE }.thenBy { it })
}

/**
 * Returns one country row per currency, sorted by currency code. With a blank query only common
 * currencies and extras are listed, each shown by its first row in the table; EUR, for example, is
 * shown by Andorre. A non-blank query may return any currency.
 */
fun currencySuggestions(query: String, extra: Collection<String> = emptyList()): List<PhoneCountry> {
    // Only case is folded, not accents, so "egypte" does not match the name "Égypte".
    val q = query.trim().lowercase(Locale.ROOT)
    val extraSet = extra.map { it.uppercase(Locale.ROOT) }.toSet()
    return PHONE_COUNTRIES
        .filter { country ->
            q.isBlank() ||
                country.currency.lowercase(Locale.ROOT).startsWith(q) ||
                country.name.lowercase(Locale.ROOT).contains(q) ||
                country.code.lowercase(Locale.ROOT) == q
        }
        .filter { it.currency in COMMON_CURRENCIES || it.currency in extraSet || q.isNotBlank() }
        .distinctBy { it.currency }
        .sortedBy { it.currency }
}

/**
 * length is the number of digits in the local number. A valid number must start with one of the
 * prefixes, and prefixLabel is the French text naming them. With noLeadingZero, a leading 0 is
 * refused with its own message. CI has prefix "0" without that flag, so there the 0 is required.
 */
private val PHONE_RULES = mapOf(
    "GB" to PhoneRule(length = 10, prefixes = listOf("7"), prefixLabel = "7", noLeadingZero = true),
    "US" to PhoneRule(length = 10, prefixes = listOf("2", "3", "4", "5", "6", "7", "8", "9"), prefixLabel = "2 à 9"),
    "CA" to PhoneRule(length = 10, prefixes = listOf("2", "3", "4", "5", "6", "7", "8", "9"), prefixLabel = "2 à 9"),
    "FR" to PhoneRule(length = 9, prefixes = listOf("6", "7"), prefixLabel = "6 ou 7", noLeadingZero = true),
    "ML" to PhoneRule(length = 8, prefixes = listOf("5", "6", "7", "9"), prefixLabel = "5, 6, 7 ou 9"),
    "SN" to PhoneRule(length = 9, prefixes = listOf("7", "8"), prefixLabel = "7 ou 8"),
    "CI" to PhoneRule(length = 10, prefixes = listOf("0"), prefixLabel = "0"),
    "BF" to PhoneRule(length = 8, prefixes = listOf("5", "6", "7"), prefixLabel = "5, 6 ou 7"),
    "CM" to PhoneRule(length = 9, prefixes = listOf("6"), prefixLabel = "6"),
    "MA" to PhoneRule(length = 9, prefixes = listOf("6", "7"), prefixLabel = "6 ou 7"),
    "DZ" to PhoneRule(length = 9, prefixes = listOf("5", "6", "7"), prefixLabel = "5, 6 ou 7"),
    "TN" to PhoneRule(length = 8, prefixes = listOf("2", "4", "5", "9"), prefixLabel = "2, 4, 5 ou 9"),
    "GH" to PhoneRule(length = 9, prefixes = listOf("2", "5"), prefixLabel = "2 ou 5"),
    "NG" to PhoneRule(length = 10, prefixes = listOf("7", "8", "9"), prefixLabel = "7, 8 ou 9"),
    "KE" to PhoneRule(length = 9, prefixes = listOf("7", "1"), prefixLabel = "7 ou 1"),
    "ZA" to PhoneRule(length = 9, prefixes = listOf("6", "7", "8"), prefixLabel = "6, 7 ou 8"),
    "AE" to PhoneRule(length = 9, prefixes = listOf("5"), prefixLabel = "5"),
)

/**
 * Returns "" for a blank or valid number, otherwise the first French message that applies. The
 * checks run in order: an international prefix, then a leading zero, then the length, then the
 * prefix. For FR, "06 12 34 56 78" gets the leading-zero message, while "6 12 34 56 78" has 9
 * digits starting with 6 and gives "".
 */
fun phoneValidationMessage(countryCode: String, phone: String): String {
    val country = phoneCountry(countryCode)
    val raw = phone.trim()
    if (raw.isBlank()) return ""
    // Spaces, dashes and other separators are ignored when counting digits.
    val digits = raw.filter { it.isDigit() }
    // Countries without a rule only get a length check, based on the example. DE's example "151
    // 23456789" gives 11 digits.
    val rule = PHONE_RULES[country.code] ?: PhoneRule(length = country.example.count { it.isDigit() })
    val hint = "Avec ${country.dial}, saisissez ${rule.length} chiffres. Exemple : ${country.example}."

    // Tested on the raw text, so "+33 6…" or "0033…" is reported even when the digits would
    // otherwise pass.
    if (raw.contains('+') || raw.startsWith("00")) {
        return "L’indicatif ${country.dial} est déjà choisi à gauche. Saisissez seulement le numéro local. $hint"
    }

    if (rule.noLeadingZero && digits.startsWith("0")) {
        return "Avec ${country.dial}, ne saisissez pas le 0 initial. $hint"
    }

    // Length comes before the prefix check, so the prefix message only appears for numbers of the
    // right length.
    if (digits.length != rule.length) {
        return hint
    }

    if (rule.prefixes.isNotEmpty() && rule.prefixes.none { digits.startsWith(it) }) {
        return "Avec ${country.dial}, le numéro mobile doit commencer par ${rule.prefixLabel}. Exemple : ${country.example}."
    }

    return ""
}

/**
 * A blank number, or one already starting with "+", is returned trimmed and unchanged. Nothing is
 * validated here.
 */
fun completeOfficePhone(settings: AppSettings): String {
    val raw = settings.officePhone.trim()
    if (raw.isBlank() || raw.startsWith("+")) return raw
    // An unknown country code falls back to the ML row, so the number gets "+223".
    val country = phoneCountry(settings.officePhoneCountry)
    // For a shared +1 area such as "+1-268" only "+1" is inserted: the local number the hint asks
    // for already starts with the area code.
    return "${country.dial.substringBefore('-')} $raw"
}
