// Shared by the map pages: loading the engine's scripts and distances.

// Loads the scripts one after another, then calls pronto (when given).
function carregarScripts(urls, pronto) {
    if (urls.length == 0) {
        if (pronto) { pronto(); }
        return;
    }
    var script = document.createElement('script');
    script.src = urls[0];
    script.onload = function () { carregarScripts(urls.slice(1), pronto); };
    document.head.appendChild(script);
}

// Distance in metres between two {lat, lng}.
function metros(a, b) {
    var rad = Math.PI / 180, dLat = (b.lat - a.lat) * rad, dLng = (b.lng - a.lng) * rad;
    var h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
        + Math.cos(a.lat * rad) * Math.cos(b.lat * rad) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
    return 6371000 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
}

// A small plain taxi marker (drawn here, not fetched).
var ICONE_TAXI = 'data:image/svg+xml,' + encodeURIComponent('<svg xmlns="http://www.w3.org/2000/svg" width="20" height="20">'
    + '<rect x="2" y="2" width="16" height="16" rx="3" fill="#FFC107" stroke="#212121" stroke-width="2"/></svg>');
