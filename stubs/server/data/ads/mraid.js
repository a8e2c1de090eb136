// MRAID bridge of the ad backend: the mraid object ads call and the richie.sdk calls the app makes,
// passing messages to the app through window.RichieAndroidJSI.messageReceived(type, action, url).
(function () {
    var state = "loading";
    var viewable = false;
    var listeners = {};

    function post(type, action, url) {
        if (window.RichieAndroidJSI) {
            window.RichieAndroidJSI.messageReceived(type, action || "", url || "");
        }
    }

    function fire(event, args) {
        var list = listeners[event] || [];
        for (var i = 0; i < list.length; i++) {
            list[i].apply(null, args || []);
        }
    }

    window.mraid = {
        getVersion: function () { return "2.0"; },
        getState: function () { return state; },
        isViewable: function () { return viewable; },
        addEventListener: function (event, listener) { (listeners[event] = listeners[event] || []).push(listener); },
        removeEventListener: function (event, listener) {
            var list = listeners[event] || [];
            var index = list.indexOf(listener);
            if (index >= 0) { list.splice(index, 1); }
        },
        open: function (url) { post("mraid.open", url, url); },
        close: function () { post("mraid.close"); },
        playVideo: function (url) { post("mraid.playVideo", url, url); },
        supports: function (feature) { return (window.richie.sdk.features || []).indexOf(feature) >= 0; }
    };

    window.richie = window.richie || {};
    window.richie.sdk = {
        features: [],
        adWasLoaded: function (info) {
            this.features = (info && info.supports) || [];
            state = "default";
            fire("ready");
            fire("stateChange", [state]);
        },
        adBecameVisible: function () { viewable = true; fire("viewableChange", [true]); },
        adWasDismissed: function () { viewable = false; fire("viewableChange", [false]); }
    };
})();
