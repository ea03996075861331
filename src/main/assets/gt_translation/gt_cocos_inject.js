/*
 * Cocos side of the translation, evaluated by CocosHook inside the game's JS VM (CocosHook wraps
 * it in a function with a try/catch). Label text goes through
 * com.gt.translate.inject.CocosJsBridge.translateText by jsb.reflection.callStaticMethod;
 * translated labels get the patched font (fontPatchPath / fontPatchFamily); images load from
 * their patched copies (resolveImagePatch), and the others are reported while image capture is
 * on (isImageCaptureEnabled / reportImageAsset with type 0 = bitmap, 1 = compressed texture and
 * image source 0 = asset downloader, 1 = texture cache). Once the label hooks are in place it
 * reports "cocos js hook installed", which ends the SDK's injection retries. Running it again
 * wraps nothing twice.
 */
var GT_BRIDGE = 'com/gt/translate/inject/CocosJsBridge';
var STR = 'Ljava/lang/String;';
var CHINESE = /[\u4e00-\u9fff]/;
var IMAGE = /\.(png|jpe?g|webp|astc|pkm|pvr)$/i;
var COMPRESSED = /\.(astc|pkm|pvr)$/i;
var gtRoot = Function('return this')();
var gtState = gtRoot.__gtCocos = gtRoot.__gtCocos || {font: null, fontLoading: false, reported: {}};

function gtCall(method, signature) {
    var args = [GT_BRIDGE, method, signature];
    for (var i = 2; i < arguments.length; i++) args.push(arguments[i]);
    return jsb.reflection.callStaticMethod.apply(jsb.reflection, args);
}

function gtDiag(message) {
    try {
        gtCall('reportDiagnostic', '(' + STR + ')V', message);
    } catch (e) {
    }
}

function gtTranslate(text) {
    if (typeof text !== 'string' || !CHINESE.test(text)) return text;
    try {
        var out = gtCall('translateText', '(' + STR + ')' + STR, text);
        return typeof out === 'string' && out ? out : text;
    } catch (e) {
        return text;
    }
}

// Creator labels take a TTF asset loaded from the patch path; cocos2d-x labels take the path or family.
function gtApplyFont(label) {
    var path = gtCall('fontPatchPath', '()' + STR);
    if (!path) return;
    if (typeof cc !== 'undefined' && cc.assetManager && cc.assetManager.loadRemote) {
        if (gtState.font) {
            if (label.font !== gtState.font) label.font = gtState.font;
        } else if (!gtState.fontLoading) {
            gtState.fontLoading = true;
            cc.assetManager.loadRemote(path, {ext: '.ttf'}, function (err, font) {
                gtState.fontLoading = false;
                if (!err) gtState.font = font;
            });
        }
    } else if (label.setFontName) {
        label.setFontName(path);
    } else if (label.setSystemFontName) {
        label.setSystemFontName(gtCall('fontPatchFamily', '()' + STR));
    }
}

function gtApplyFontSafely(label) {
    try {
        gtApplyFont(label);
    } catch (e) {
    }
}

// A patched image loads from its runtime copy; an unpatched one is reported once while capture is on.
function gtImagePath(url, imageSource) {
    if (typeof url !== 'string' || !IMAGE.test(url)) return url;
    try {
        var patched = gtCall('resolveImagePatch', '(' + STR + ')' + STR, url);
        if (patched) return patched;
        if (!gtState.reported[url] && gtCall('isImageCaptureEnabled', '()Z')) {
            gtState.reported[url] = true;
            gtCall('reportImageAsset', '(' + STR + 'II)V', url, COMPRESSED.test(url) ? 1 : 0, imageSource);
        }
    } catch (e) {
    }
    return url;
}

// Wraps owner[name] so that its argument at index is mapped first; after runs when it changed.
function gtWrap(owner, name, index, map, after) {
    var original = owner && owner[name];
    if (typeof original !== 'function') return false;
    if (original.gtHooked) return true;
    var hooked = function () {
        var args = Array.prototype.slice.call(arguments);
        var value = args[index];
        args[index] = map(value);
        var result = original.apply(this, args);
        if (after && args[index] !== value) after(this);
        return result;
    };
    hooked.gtHooked = true;
    owner[name] = hooked;
    return true;
}

// Wraps the setter of a property defined on proto or one of its prototypes.
function gtWrapSetter(proto, name) {
    var owner = proto, d;
    while (owner && !(d = Object.getOwnPropertyDescriptor(owner, name))) owner = Object.getPrototypeOf(owner);
    if (!d || !d.set) return false;
    if (d.set.gtHooked) return true;
    var set = d.set;
    var hooked = function (value) {
        var out = gtTranslate(value);
        set.call(this, out);
        if (out !== value) gtApplyFontSafely(this);
    };
    hooked.gtHooked = true;
    Object.defineProperty(proto, name, {configurable: true, enumerable: d.enumerable, get: d.get, set: hooked});
    return true;
}

function gtHookLabels() {
    var ui = typeof ccui !== 'undefined' ? ccui : {};
    var count = 0;
    if (cc.Label && (gtWrapSetter(cc.Label.prototype, 'string')
            || gtWrap(cc.Label.prototype, 'setString', 0, gtTranslate, gtApplyFontSafely))) count++;
    if (cc.RichText && gtWrapSetter(cc.RichText.prototype, 'string')) count++;
    if (cc.LabelTTF && gtWrap(cc.LabelTTF.prototype, 'setString', 0, gtTranslate, gtApplyFontSafely)) count++;
    if (ui.Text && gtWrap(ui.Text.prototype, 'setString', 0, gtTranslate, gtApplyFontSafely)) count++;
    if (ui.Button && gtWrap(ui.Button.prototype, 'setTitleText', 0, gtTranslate, null)) count++;
    return count;
}

function gtHookImages() {
    var downloader = cc.assetManager && cc.assetManager.downloader;
    var hooked = downloader && gtWrap(downloader, 'download', 1, function (url) {
        return gtImagePath(url, 0);
    }, null);
    if (cc.textureCache && gtWrap(cc.textureCache, 'addImage', 0, function (url) {
        return gtImagePath(url, 1);
    }, null)) hooked = true;
    return !!hooked;
}

// Labels already on screen are set again so that they pass through the hook.
function gtRefreshScene() {
    var scene = cc.director && cc.director.getScene && cc.director.getScene();
    if (!scene || !scene.getComponentsInChildren || !cc.Label) return;
    var labels = scene.getComponentsInChildren(cc.Label);
    for (var i = 0; i < labels.length; i++) {
        var text = labels[i].string;
        if (CHINESE.test(text)) labels[i].string = text;
    }
}

if (typeof cc === 'undefined' || typeof jsb === 'undefined' || !jsb.reflection) {
    throw new Error('cocos engine not ready');
}
var gtLabels = gtHookLabels();
var gtImages = gtHookImages();
if (gtLabels > 0) {
    gtRefreshScene();
    gtDiag('cocos js hook installed labels=' + gtLabels + ' images=' + gtImages);
} else {
    gtDiag('cocos js hook waiting: no label class yet');
}
