/*
 * Turns an integer into a display name by indexing fixed word lists: generateName joins two first
 * names, generateTitledName joins a first name with a title phrase, and generateAltName joins two
 * entries of the alternate list. Given unchanged arrays, each method depends only on its argument,
 * so the same number always yields the same name and a caller can keep the number instead of the
 * string. Indices wrap with the remainder operator, so the output depends on both the order and
 * the length of the arrays; reordering, inserting or removing an entry changes the name produced
 * for every later index.
 */
package org.soltetec.wintersunrpg.utils;

public class NameGenerator {
    
    /**
     * Source for both halves of generateName and the first half of generateTitledName. Entries
     * contain no spaces, so a generateName result splits back into its two parts at its single
     * space. A few entries repeat, such as Iasu, Iusko and Apero, so different indices can give
     * the same word. Entry 0 is Inalo and entry 52 is Snoop, which is why generateName(0) returns
     * Inalo Snoop.
     */
    public static final String[] firstnames = new String[]{

        "Inalo", "Agess", "Aira", "Sleef", "Tyn", "Ageu", "Ivere", "Chath", "Emn", "Bann",
        "Uaugho", "Sharr", "Uskm", "Aveso", "Moun", "Hatz", "Diss", "Iasu", "Dyss", "Fynd",
        "Oeno", "Asuly", "Ciy", "Tairt", "Athr", "Syr", "Coost", "Jet", "Chad", "Yase",
        "Paell", "Kimk", "Oiney", "Ikaly", "Koik", "Imth", "Ceas", "Raylt", "Ybelo", "Oughrd",
        "Ildrt", "Ryp", "Irily", "Nealt", "Vis", "Risll", "Swav", "Say", "Kelt", "Cruist",
        "Yquao", "Caed", "Snoop", "Osk", "Kinrr", "Aldt", "Estk", "Ardm", "Siy", "Radz",
        "Raym", "Pherr", "Rakh", "Ess", "Rodn", "Perr", "Ony", "Acki", "Hatrr", "Tiaz",
        "Nyss", "Jow", "Ucera", "Ormc", "Rynn", "Ivora", "Adnd", "Tons", "Enthth", "Zauch",
        "Pernt", "Utori", "Emoru", "Shayh", "Cerr", "Baynd", "Lornt", "Atb", "Inale", "Chack",
        "Enth", "Iner", "Yildi", "Oory", "Oqua", "Edra", "Lid", "Yechi", "Tain", "Yani",
        "Mad", "Bleis", "Ylora", "Yware", "Toud", "Ubelu", "Iasu", "Bluch", "Adyno", "Bes",
        "Atury", "Orodo", "Aghae", "Leil", "Sec", "Schear", "Taf", "Emk", "Aesta", "Alyea",
        "Belrt", "Yawe", "Ashnn", "Broiz", "Sass", "Itz", "Foec", "Tor", "Ghaf", "Ashi",
        "Eeno", "Iangi", "Etnn", "Tonch", "Oaru", "Utinu", "Aisso", "Schias", "Eare", "Orodu",
        "Kout", "Clayt", "Dynd", "Nief", "Eime", "Ebano", "Idyni", "Iene", "Ukali", "Ackb",
        "Kear", "Oisso", "Enn", "Kell", "Yagea", "Elora", "Oachi", "Agegh", "Uango", "Llaeg",
        "Eashu", "Asd", "Ustnn", "Llig", "Byrt", "Tut", "Oisa", "Ends", "Chroeld", "Urnll",
        "Nyk", "Egare", "Moir", "Rhoum", "Endt", "Garr", "Pound", "Oumi", "Chay", "Qued",
        "Yene", "Iasy", "Yelde", "Oougha", "Yrt", "Ueno", "Sweyd", "Rodz", "Yhaty", "Chreet",
        "Teird", "Eormo", "Evere", "Sield", "Bryr", "Hos", "Aosi", "Shoub", "Angi", "Yworu",
        "Breyr", "Isrt", "Ted", "Daer", "Weus", "Tainn", "Yinge", "Cail", "Iusta", "Naurr",
        "Uradi", "Rit", "Yhona", "Seush", "Ybure", "Wheus", "Taiz", "Iena", "Oaughu", "Enthm",
        "Jeild", "Ibany", "Nas", "Sir", "Omora", "Agee", "Ouma", "Oema", "Leat", "Ochea",
        "Tof", "Shek", "Leish", "Strist", "Irisu", "Apero", "Uesso", "Verh", "Euma", "Dress",
        "Yengo", "Llith", "Ytaie", "Chert", "Leygh", "Oineo", "Ywara", "Eranu", "Iolda", "Oecha",
        "Iusko", "Loud", "Rant", "Eani", "Thersh", "Ashsh", "Tug", "Yrodo", "Seur", "Huim",
        "Ysama", "Inew", "Eere", "Smenn", "Sos", "Edeno", "Joon", "Wyth", "Moegh", "Yardo",
        "Garm", "Neur", "Cerd", "Ardt", "Miar", "Miart", "Sow", "Ach", "Hach", "Otani",
        "Emrd", "Radr", "Lort", "Zerr", "Thuind", "Verss", "Liy", "Verld", "Urile", "Rayd",
        "Sah", "Verf", "Tond", "Thernt", "Yceri", "Iusko", "Snaiw", "Quap", "Hount", "Schouss",
        "Isst", "Uada", "Idari", "Estw", "Elmnt", "Mosnn", "Schaug", "Kinss", "Roech", "Ormnd",
        "Saych", "Asm", "Choun", "Uasy", "Quas", "Hoonn", "Niet", "Arnt", "Llird", "Iera",
        "Eilda", "Cred", "Quec", "Apero", "Isayo", "Kouk", "Cleert", "Delnd", "Lluin", "Isso",
        "Yety", "Skelt", "Veed", "Iaughy", "Thiaz", "Oaro", "Ydary", "Eise", "Rodll", "Nysrd",
        "Aema", "Idene", "Biah", "Einai", "Ightd", "Aisy", "Iveso", "Ulyei", "Thas", "Nek",
        "Ahono", "Kalz", "Iuska", "Irnd", "Dogh", "Siv", "Goiw"
    };
    
    /**
     * Single-word place names, none containing a space. None of the generate methods here draws
     * from this list, so it is read by direct access to the field. Some entries appear more than
     * once, for example Eural, Euthe and Ithedru.
     */
    public static final String[] placenames = new String[]{

        "Sairalnurap", "Steoralstisuir", "Aedue", "Traelollodeu", "Gaestysusuir", 
        "Haeralstim", "Eosristi", "Aedairia", "Ialosuir", "Eulostidru", 
        "Isur", "Aralsurgue", "Ilae", "Heodairia", "Phithello", 
        "Tyaelillo", "Yialinurin", "Idam", "Isridru", "Raeral", 
        "Aelaesti", "Athe", "Yalargue", "Reoralstidru", "Idaisti", 
        "Deunanudeu", "Raela", "Aeristi", "Tyiaral", "Aiduem", 
        "Aelillo", "Ailasuru", "Reudainup", "Aedai", "Ryalinudil", 
        "Aduello", "Hiadasulis", "Philostical", "Phaelaesti", "Yaralp", 
        "Rarith", "Visty", "Phaelonudru", "Yariria", "Saisrilis", 
        "Phirithsudru", "Iaralriap", "Tilly", "Eusurra", "Haelaedil", 
        "Shaesri", "Tyirallo", "Tyaerisulis", "Euthecal", "Irithria", 
        "Aelosurgue", "Eularia", "Sina", "Ialalis", "Aeralsura", 
        "Tyirisuir", "Zhyadue", "Eolo", "Phaerithphos", "Eoririam", 
        "Seolaera", "Risristilis", "Aelonu", "Pheurithriaru", "Ryasurrap", 
        "Tyidaistisuir", "Pheurithlis", "Istyriadeu", "Wheudue", "Tyaestynu", 
        "Aisur", "Raedaisti", "Aelaedil", "Aedargue", "Eoralnudil", 
        "Tyaduen", "Phithedil", "Eulasti", "Tyaraln", "Hiralstin", 
        "Reothesu", "Aelae", "Aelollorap", "Aerithstim", "Siala", 
        "Aeralnu", "Tyaestym", "Yastydil", "Gaeralria", "Hilara", 
        "Ala", "Irinurap", "Yally", "Aedaphos", "Siadaistirin", 
        "Heulodru", "Yasrisu", "Leorithsti", "Tyaedaria", "Aerithsti", 
        "Aedairin", "Tyaedainudil", "Sililis", "Phaenastilis", "Iana", 
        "Ailaru", "Idue", "Tyistysura", "Seuthedeu", "Pheolo", 
        "Rially", "Aelistiru", "Ilaellorgue", "Heolly", "Tyiadairia", 
        "Seorithria", "Airal", "Arith", "Rillyru", "Phaili", 
        "Yalillophos", "Yadaillo", "Hisrirap", "Eulonup", "Pheuna", 
        "Rilistiru", "Hilo", "Ailaedru", "Aidaria", "Eosurra", 
        "Aeral", "Aidaideu", "Aesurrap", "Ryanasum", "Seodallo", 
        "Ilodeu", "Ali", "Ridairap", "Ili", "Euthestirap", 
        "Asriria", "Rhailariap", "Sailin", "Aelargue", "Tyaedueriaru", 
        "Arip", "Tyaillydeu", "Eural", "Tyilolis", "Yaduen", 
        "Ailaera", "Haenasuir", "Aesrical", "Athesum", "Aesristi", 
        "Yathe", "Tyasty", "Aestyllodeu", "Kailly", "Haidaria", 
        "Eully", "Eudue", "Iallysti", "Aerin", "Inaria", 
        "Eustyrgue", "Allydru", "Saeli", "Heodairiargue", "Aeloru", 
        "Riastylis", "Isurriadru", "Eolarialis", "Lialorgue", "Halaecal", 
        "Tyaida", "Phadairiadeu", "Eusrical", "Phisrilloru", "Iadueria", 
        "Phadallo", "Phiral", "Hyaloria", "Adaisu", "Sairithllocal", 
        "Raelae", "Ailora", "Aellyria", "Eudasu", "Iristisuir", 
        "Hisri", "Idanudeu", "Syalaedeu", "Aeda", "Reuduedil", 
        "Aedaisudeu", "Hiastyllodeu", "Airistiru", "Aesurllo", "Pheuralsti", 
        "Sailo", "Seollyphos", "Tyailo", "Heodai", "Yala", 
        "Aena", "Eulacal", "Tyeosurnu", "Rilosti", "Aithe", 
        "Raiduesu", "Eudaillodeu", "Eodara", "Ryaduesti", "Nasurru", 
        "Eusty", "Hally", "Phaedueria", "Aela", "Raesrillo", 
        "Yasur", "Eustyriarap", "Seurithsti", "Tyaethesu", "Eural", 
        "Eulo", "Yarithria", "Ithedru", "Aedariap", "Aedanudru", 
        "Syarithsu", "Yasri", "Euthe", "Philariadil", "Iasristi", 
        "Aesty", "Llaesty", "Raisty", "Iarideu", "Eullynucal", 
        "Iasty", "Tyaedue", "Yanasti", "Heusrisu", "Phaisursu", 
        "Yarithp", "Haethedru", "Hyala", "Haeli", "Eurithriara", 
        "Phaina", "Aerallo", "Allyllo", "Tyana", "Eurithrin", 
        "Airal", "Phalaria", "Eularu", "Thraedaidil", "Saisurriaphos", 
        "Istynu", "Silaesun", "Rillyrap", "Illysti", "Hilariadeu", 
        "Taellyphos", "Phadairia", "Chidaillophos", "Ialasurin", "Aili", 
        "Tyiarithllo", "Siathestirgue", "Hially", "Istysti", "Tyairith", 
        "Aelidru", "Haena", "Eonaria", "Phidaria", "Yallysu", 
        "Phalan", "Eonap", "Aisty", "Tyadaillo", "Hisursurin", 
        "Iadairgue", "Ila", "Lilaephos", "Lyalae", "Ilim", 
        "Aisri", "Reothesu", "Eodaisusuir", "Ryala", "Phaerithriargue", 
        "Risurm", "Aelaen", "Tyarithria", "Aillysu", "Eosursup", 
        "Ithedru", "Reusurphos", "Yada", "Lyalacal", "Ilisti", 
        "Eudallo", "Saila", "Tyadairgue", "Raelaephos", "Neuthellorap", 
        "Phainaria", "Cheudue", "Tyeolocal", "Isty", "Sidariap", 
        "Sailin", "Eodaru", "Idaical", "Raeda", "Eoduesum", 
        "Yaririan", "Syanasura", "Phyalaello", "Reudain", "Rallylis", 
        "Eulasu", "Phialaenurap", "Aloria", "Dila", "Rithellodeu", 
        "Heostyriam", "Reural", "Yaristilis", "Eonanudeu", "Euri", 
        "Iduestirap", "Tyaesur", "Aenanucal", "Haelaesun", "Iri", 
        "Euthe", "Iaduello", "Istynurap", "Hallyllora", "Tyillysu", 
        "Idue", "Euda", "Tyiadaip", "Ialastirgue", "Ida", 
        "Yanadil", "Iathestim"
    };
    
    /**
     * Pool for generateAltName. Unlike firstnames, some entries carry an apostrophe or a hyphen,
     * as in Bur'shy or Mor-ath, so code that splits or filters names must allow those characters.
     * Entry 0 is Nysunta and entry 52 is Aldorm, giving generateAltName(0) the value Nysunta
     * Aldorm.
     */
    public static final String[] altnames = new String[]{

        "Nysunta", "Jialdina", "Torss", "Losin", "Bur'shy",
        "Nilonuro", "Dar'tur", "Aughende", "Skelkal", "Equay",
        "Aw'say", "Deythyer", "Cerum", "Araka", "Ardrak",
        "Siryr", "Heawhat", "Queud", "Sultin", "Voren",
        "Ard'tai", "Yuelmust", "Shoskel", "Nouskryn", "Oseage",
        "Emmori", "Irale", "Llortny", "Oughon", "Ackhmor",
        "Yisso", "Chom", "Itaw", "Kaban", "Honer",
        "Essine", "Salyn", "Rodhack", "Pohuro", "Itard",
        "Tosey", "Lorkimdar", "Rakyvor", "Honbely", "Denest",
        "Xecogol", "Taiesten", "Tobape", "Arage", "Cloosstia",
        "Garhon", "Oende", "Aldorm", "Yukoh", "Fymil",
        "Aniss", "Kim'ton", "Vesdra", "Omyight", "Den'usk",
        "Orm'taie", "Shyem", "Kalild", "Estaugh", "Petyl",
        "Hinic", "Lercbel", "Than", "Angcnal", "Mor-ath",
        "Inamos", "Kilad", "Achlering", "Burjrod", "Atryn",
        "Rayer", "Rhaest", "Darner", "Woryn", "Sneiaroth",
        "Aw'unt", "Osuq", "Rad'are", "Echlper", "Rilrad",
        "Beltan", "Ris", "Nyluz", "Oughurd", "Radm",
        "Snoiss", "Adshya", "Slooshen", "Urnina", "Hyrdage",
        "Quechei", "Delt", "Aleet", "Sloachas", "Choerd",
        "Endend", "Turoeld", "Esturn", "Hinaughenth", "Ondyntin",
        "Anald", "Lor'tan", "Belagh", "Ons", "Vesight",
        "Kelvori", "Ard'roth", "Clytherser", "Ale'rano", "Atittin",
        "Y'tororm", "Sayoll", "Uskmoru", "Imomald", "Utury",
        "Belachi", "Inatan", "Ustinany", "Cerrodach", "Ler'war",
        "Eldine", "Aurna", "Cheom", "Chewar", "Ineath",
        "End'old", "Betolu", "Thuilcer", "Rak'est", "Ghabur",
        "Roale", "Que'acho", "Rynad", "Lye'dara", "Thuashpol",
        "Uskimos", "Druid", "Rilq", "Chaunt", "Ess'rayo",
        "Asang", "Ineard", "An'eny", "Englskel", "Rothum",
        "Garorm", "Morough", "Zyhomo", "Vercer", "Esselm",
        "Lorsaw", "Belr", "Tiasayi", "Tiassard", "Achz",
        "Achdan", "Ashceret", "Ash-hatord", "Oingi", "Ashtia",
        "Zasimi", "Kinim", "Lyeyn", "Om'any", "Shyer",
        "Seruad", "Torskel", "Sysow", "Lorph", "Burran",
        "Leck", "Savad", "Kaydvor", "Neilrak", "Imton",
        "Tordra", "Loos", "Untril", "Skelang", "Ustther",
        "Ril'ang", "Askelo", "Ruton", "Sliah", "Nyess",
        "Nisere", "Vestin", "Lolvor", "Kapernys", "Lersor",
        "Anther", "Straissvor", "Irbur", "Tishtai", "Aoni",
        "Edray", "Danard", "Elmp", "Vesthat", "Nitan",
        "Undut", "Setyn", "Ildinge", "Tinr", "Peroc",
        "Orm'kimo", "Therenal", "Chreurt", "Yubthard", "Ineaw",
        "Door", "Suleng", "Eturu", "Radmos", "Naltururntaie",
        "Is'wora", "Denard", "Sneltan", "Reden", "Torying",
        "Myjuy", "It'cha", "Anaray", "Endser", "Umosi",
        "Ormos", "Engrodu", "Arov", "Toedest", "Banril",
        "Adight", "Gar'ryny", "Iaqueo", "Tomes", "Hehon",
        "Tiausk", "Daelqua", "Ticil", "Sloomkal", "Ves'ite",
        "Ceyfage", "Umit", "Fyjole", "Aths", "Kial",
        "Banyerbel", "Torad", "Worhat", "Ildturi", "Acht",
        "Caleya", "Sahad", "Urnskel", "Angkelald", "Elmris",
        "Sliyia", "Vanuba", "Ceuntia", "Ash'em", "Letheran",
        "Yerburenth", "Dandbur", "Achiough", "Schuight", "Mosrwar",
        "Toryd", "Che'roth", "Dynurn", "Estc", "Ranld",
        "Bellunt", "Atrad", "Strertin", "Elmech", "Arque",
        "Rilban", "Nysryn", "Zhaurn", "Bupech", "Tubak",
        "Enthrak", "Clyunt", "Ightltor", "Unt'cer", "Aire",
        "Ceretbanold", "Schilyeryn", "Rilald", "Tasnt", "Roent",
        "Vorod", "Bur'ine", "Umak", "Desaco", "Enth'mosa",
        "Ikini", "Issl", "Osad", "Tocabi", "Moraeld",
        "Honwar", "Smeec", "Tin'it", "Rynac", "Oquay",
        "Aldv", "Zacexo", "Clienine", "Aughaugh", "Kyzine",
        "Oaugha", "Aughmskel", "Ranver", "Ustbur", "Honyche",
        "Burard", "Swahon", "Eeto", "Enkin", "Warst",
        "Engash", "Toriress", "Hyryn", "Elm-ray", "Mosskeli",
        "Ghanalser", "Ophoshu", "Quever", "Zonag", "Toit",
        "Aneldi", "Urnimther", "Sayet", "Unos", "Eraye",
        "At'wor", "Adord", "Mosg", "Rolr", "Sayos",
        "Sytid", "Hinusk", "Rhyserar", "Enskel", "Skelyk",
        "Nylorskel", "Covuro", "Imeban", "Eghay", "Angusk",
        "Engif", "Uarde"
    };

    /**
     * Suffix phrases, each starting with the or of, so a single space after a first name reads as
     * a title. The brackets after the name give the same String[] type as the other arrays, and
     * the comma after the last entry is legal in an array initializer and adds no element, leaving
     * ten titles.
     */
    public static final String titles[] = new String[] {
      
        "the Destroyer",
        "the Violator",
        "of Pain",
        "the Breaker",
        "of Pestelence",
        "of Death",
        "of Sadness",
        "of Sorrow",
        "of Regret",        
        "the Plunderer",
    };
    
    /**
     * Returns two first names separated by a space, the second taken 52 positions after the first
     * and wrapped to the array length. The argument must be non-negative: Java's % keeps the sign
     * of the dividend, so a negative value yields a negative index and an
     * ArrayIndexOutOfBoundsException. Values within 52 of Integer.MAX_VALUE fail too, because i+52
     * overflows to a negative number. Because both halves come from one array, the result repeats
     * every firstnames.length values of i.
     */
    public static final String generateName( int i) {
        // Concatenation builds a new string on every call; nothing is cached, so repeated calls
        // with the same i produce equal but separate strings.
        return firstnames[i%firstnames.length]+" "+firstnames[(i+52)%firstnames.length]; 
    }
     
    /**
     * Chooses the first name and the title from the same i, so the two choices are linked: the
     * title index is i % 10 while the name index is i % firstnames.length, and a given pairing
     * recurs only after the least common multiple of those lengths. For example i = 12 picks
     * firstnames[12], Ciy, and titles[2], of Pain, giving Ciy of Pain. A negative i fails with an
     * out-of-bounds index for the same reason as in generateName.
     */
    public static final String generateTitledName( int i) {
        return firstnames[i%firstnames.length]+" "+titles[i%titles.length]; 
    }
    
    /**
     * Builds the name from two altnames entries whose indices are 52 apart, using the same
     * wrap-around arithmetic as generateName, so it shares that method's precondition that i be
     * non-negative and small enough that i+52 does not overflow.
     */
    public static final String generateAltName( int i) {
        return altnames[i%firstnames.length]+" "+altnames[(i+52)%firstnames.length]; 
    }
}
