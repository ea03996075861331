/*
 * Page side of WebView translation, evaluated by WebViewInjector in every attached WebView.
 * The Java prelude creates window.__GT and sets its lang, clearing tmap, requested and layaNodes
 * when the language changed. Chinese texts without a translation go to the app with
 * GtTranslateBridge.requestBatch(JSON array); the app answers with window.__GT.apply(mapJson).
 * The app pushes its font with window.__GT.fontChunk(i, n, b64) and window.__GT.installFont(family).
 * A page that is only a canvas is reported with GtTranslateBridge.reportCanvas().
 * Running the script again only scans the page again.
 */
(function () {
    var GT = window.__GT = window.__GT || {};
    GT.tmap = GT.tmap || {};            // source text -> translation
    GT.requested = GT.requested || {};  // source texts already sent to the app
    GT.layaNodes = GT.layaNodes || [];  // Laya text nodes waiting for a translation
    if (GT.installed) {
        GT.scan();
        return;
    }
    GT.installed = true;

    var CHINESE = /[\u4e00-\u9fff]/;
    var SKIP = {SCRIPT: 1, STYLE: 1, NOSCRIPT: 1, TEXTAREA: 1};
    var BATCH_MAX = 200;
    var pending = [];
    var sendTimer = 0;
    var scanTimer = 0;
    var fontParts = [];
    var fontData = '';

    function bridge() {
        return window.GtTranslateBridge;
    }

    // Queues one source for the next batch unless it is known or was asked for already.
    function want(key) {
        if (!bridge() || GT.tmap.hasOwnProperty(key) || GT.requested[key]) return;
        GT.requested[key] = 1;
        pending.push(key);
        if (!sendTimer) sendTimer = setTimeout(send, 30);
    }

    function send() {
        sendTimer = 0;
        while (pending.length) {
            bridge().requestBatch(JSON.stringify(pending.splice(0, BATCH_MAX)));
        }
    }

    // Translates one value in place; holder remembers the source while it shows the translation.
    function translateValue(holder, text, write) {
        var src = holder.__gtOut === text ? holder.__gtSrc : text;
        var key = src.trim();
        if (!CHINESE.test(key)) return;
        var target = GT.tmap[key];
        if (target === undefined) {
            want(key);
            return;
        }
        var out = src.replace(key, function () { return target; });
        if (out !== text) {
            holder.__gtSrc = src;
            holder.__gtOut = out;
            write(out);
        }
    }

    function scanTree(node) {
        if (node.nodeType === 3) {
            translateValue(node, node.nodeValue || '', function (out) {
                node.nodeValue = out;
                if (node.parentNode && node.parentNode.classList) node.parentNode.classList.add('__gt_t');
            });
            return;
        }
        if (node.nodeType !== 1 || SKIP[node.nodeName]) return;
        if (node.hasAttribute('placeholder')) {
            translateValue(node, node.getAttribute('placeholder'), function (out) {
                node.setAttribute('placeholder', out);
                node.classList.add('__gt_t');
            });
        }
        for (var child = node.firstChild; child; child = child.nextSibling) scanTree(child);
    }

    // Laya draws on a canvas: its Text setter is wrapped so that texts are translated as they are set.
    function hookLaya() {
        var Text = window.Laya && window.Laya.Text;
        if (!Text || Text.prototype.__gtSet) return;
        var owner = Text.prototype, d;
        while (owner && !(d = Object.getOwnPropertyDescriptor(owner, 'text'))) owner = Object.getPrototypeOf(owner);
        if (!d || !d.set) return;
        var set = Text.prototype.__gtSet = d.set;
        Object.defineProperty(Text.prototype, 'text', {
            configurable: true, enumerable: d.enumerable, get: d.get,
            set: function (value) {
                this.__gtSrc = value;
                var key = typeof value === 'string' ? value.trim() : '';
                if (CHINESE.test(key)) {
                    var target = GT.tmap[key];
                    if (target !== undefined) {
                        value = value.replace(key, function () { return target; });
                        if (GT.fontFamily) this.font = GT.fontFamily;
                    } else {
                        if (GT.layaNodes.indexOf(this) < 0) GT.layaNodes.push(this);
                        want(key);
                    }
                }
                set.call(this, value);
            }
        });
    }

    function translateLaya() {
        var waiting = GT.layaNodes;
        GT.layaNodes = [];
        for (var i = 0; i < waiting.length; i++) {
            var node = waiting[i];
            if (typeof node.__gtSrc === 'string' && GT.tmap[node.__gtSrc.trim()] !== undefined) {
                node.text = node.__gtSrc;
            } else {
                GT.layaNodes.push(node);
            }
        }
    }

    function checkCanvas() {
        var body = document.body;
        if (GT.canvasReported || !body || !bridge() || window.Laya || document.readyState !== 'complete') return;
        if (!document.getElementsByTagName('canvas').length || (body.innerText || '').trim()) return;
        GT.canvasReported = true;
        bridge().reportCanvas();
    }

    GT.scan = function () {
        if (document.body) scanTree(document.body);
        hookLaya();
        translateLaya();
        checkCanvas();
    };

    GT.apply = function (mapJson) {
        var map = JSON.parse(mapJson);
        for (var key in map) {
            if (map.hasOwnProperty(key)) GT.tmap[key] = map[key];
        }
        GT.scan();
    };

    GT.fontChunk = function (i, n, b64) {
        if (i === 0) fontParts = [];
        fontParts[i] = b64;
        if (i === n - 1) fontData = fontParts.join('');
    };

    GT.installFont = function (family) {
        if (!fontData) return;
        var name = "'" + family.replace(/[\\']/g, '\\$&') + "'";
        var style = document.getElementById('__gt_font') || document.createElement('style');
        style.id = '__gt_font';
        style.textContent = '@font-face{font-family:' + name + ';src:url(data:font/ttf;base64,' + fontData + ');}'
            + '.__gt_t{font-family:' + name + ',sans-serif !important;}';
        (document.head || document.documentElement).appendChild(style);
        GT.fontFamily = family;
    };

    function scheduleScan() {
        if (!scanTimer) scanTimer = setTimeout(function () { scanTimer = 0; GT.scan(); }, 50);
    }

    if (window.MutationObserver && document.documentElement) {
        new MutationObserver(scheduleScan).observe(document.documentElement, {
            childList: true, subtree: true, characterData: true,
            attributes: true, attributeFilter: ['placeholder']
        });
    }
    window.addEventListener('load', scheduleScan);
    if (bridge()) bridge().reportDiagnostic('h5 inject installed lang=' + GT.lang);
    GT.scan();
})();
