/*
 * flashcard_data: run by FlashcardManager (WebView.evaluateJavascript) on the dictionary page
 * shown. Its value is the card JSON that Flashcard's constructor reads:
 *   {"word": "...", "def": ["..."], "syn": ["..."], "ant": ["..."],
 *    "trans": [{"lang": "de", "name": "German", "trans": ["..."]}]}
 * A list that the page lacks is left out. A page with no headword gives null (the card fails).
 * The value is the object itself, not a string: evaluateJavascript hands it over as JSON.
 *
 * Assumed page (an HTML dictionary article), first match wins:
 * - headword: an element with data-word (its value), else class "hw" or "headword", else the
 *   first h1, else the first h2 (the offline article's heading);
 * - definitions: elements with class "def" or "definition", else the items of the article's
 *   numbered lists (ol > li); one entry each;
 * - synonyms / antonyms: elements with class "syn" / "ant", else what follows a heading (h2-h4)
 *   that reads "Synonyms" / "Antonyms" up to the next heading; each link is one entry, text
 *   without links is split at commas and semicolons;
 * - translations: elements with class "trans" and a data-lang attribute (the language code),
 *   named by data-name or title (else the code), their entries read like synonyms.
 */
(function () {
	function clean(s) {
		return (s || '').replace(/\s+/g, ' ').replace(/^[\s,;:.]+|[\s,;:]+$/g, '');
	}

	function add(list, seen, s) {
		s = clean(s);
		if (s && !seen[s.toLowerCase()]) {
			seen[s.toLowerCase()] = true;
			list.push(s);
		}
	}

	/* Each link of a node is an entry; a node without links is split at commas and semicolons. */
	function entries(nodes) {
		var list = [], seen = {};
		for (var i = 0; i < nodes.length; i++) {
			var links = nodes[i].querySelectorAll ? nodes[i].querySelectorAll('a') : [];
			if (links.length > 0) {
				for (var j = 0; j < links.length; j++) add(list, seen, links[j].textContent);
			} else {
				var parts = (nodes[i].textContent || '').split(/[,;]/);
				for (var k = 0; k < parts.length; k++) add(list, seen, parts[k]);
			}
		}
		return list;
	}

	/* The nodes after a heading that reads like the pattern, up to the next heading. */
	function section(pattern) {
		var nodes = [];
		var headings = document.querySelectorAll('h2, h3, h4');
		for (var i = 0; i < headings.length; i++) {
			if (!pattern.test(clean(headings[i].textContent))) continue;
			for (var n = headings[i].nextElementSibling; n && !/^H[1-4]$/.test(n.tagName); n = n.nextElementSibling)
				nodes.push(n);
		}
		return nodes;
	}

	function texts(nodes) {
		var list = [], seen = {};
		for (var i = 0; i < nodes.length; i++) add(list, seen, nodes[i].textContent);
		return list;
	}

	var head = document.querySelector('[data-word]');
	var word = head ? head.getAttribute('data-word') : null;
	if (!word) {
		head = document.querySelector('.hw, .headword') || document.querySelector('h1') || document.querySelector('h2');
		word = head ? head.textContent : null;
	}
	word = clean(word);
	if (!word) return null;

	var card = {word: word};

	var def = texts(document.querySelectorAll('.def, .definition'));
	if (def.length == 0) def = texts(document.querySelectorAll('ol > li'));
	if (def.length > 0) card.def = def;

	var syn = document.querySelectorAll('.syn');
	syn = entries(syn.length > 0 ? syn : section(/^synonyms?\b/i));
	if (syn.length > 0) card.syn = syn;

	var ant = document.querySelectorAll('.ant');
	ant = entries(ant.length > 0 ? ant : section(/^antonyms?\b/i));
	if (ant.length > 0) card.ant = ant;

	var trans = [];
	var langs = document.querySelectorAll('.trans[data-lang]');
	for (var i = 0; i < langs.length; i++) {
		var list = entries([langs[i]]);
		if (list.length == 0) continue;
		var lang = langs[i].getAttribute('data-lang');
		trans.push({lang: lang, name: langs[i].getAttribute('data-name') || langs[i].title || lang, trans: list});
	}
	if (trans.length > 0) card.trans = trans;

	return card;
})();
