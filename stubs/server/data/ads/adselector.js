// Slot ad selector of the ad backend: picks, for a slot, the enabled flight that lists the slot and
// has been shown least, up to its max_shows. The flights are filled in by the server.
var adSelector = (function () {
    var flights = __FLIGHTS__;
    var instance = null;

    function Selector() {
        this.enabled = {};
        this.shown = {};
    }

    Selector.prototype.getAdList = function () {
        var list = [];
        for (var i = 0; i < flights.length; i++) {
            list.push({id: flights[i].id, url: flights[i].url});
        }
        return list;
    };

    Selector.prototype.enableAd = function (id) {
        this.enabled[id] = true;
    };

    Selector.prototype.getAd = function (input) {
        var best = null;
        for (var i = 0; i < flights.length; i++) {
            var flight = flights[i];
            var shows = this.shown[flight.id] || 0;
            if (this.enabled[flight.id] && flight.slots.indexOf(input.slotName) >= 0 && shows < flight.max_shows
                    && (best === null || shows < (this.shown[best.id] || 0))) {
                best = flight;
            }
        }
        return best === null ? null : {id: best.id, state: JSON.stringify({shown: this.shown})};
    };

    Selector.prototype.didShowAdForSlot = function (id, slotName) {
        this.shown[id] = (this.shown[id] || 0) + 1;
    };

    Selector.prototype.didNotShowAdForSlot = function (id, slotName) {
    };

    Selector.prototype.getState = function () {
        return {shown: this.shown};
    };

    Selector.prototype.setState = function (state) {
        var parsed = typeof state === "string" ? JSON.parse(state) : state;
        this.shown = (parsed && parsed.shown) || {};
    };

    return {
        getInstance: function () {
            if (instance === null) {
                instance = new Selector();
            }
            return instance;
        }
    };
})();
