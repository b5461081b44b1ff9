// Map engine of the map pages on Bing Maps V8 (the page loads it from Bing with the company's
// key). The pages' common code calls only these functions.
var motor = (function () {
    var mapa, chaveBing;
    function local(lat, lng) { return new Microsoft.Maps.Location(lat, lng); }
    return {
        carregar: function (chave, pronto) {
            chaveBing = chave;
            window.motorPronto = pronto;
            carregarScripts(['https://www.bing.com/api/maps/mapcontrol?callback=motorPronto' + (chave ? '&key=' + encodeURIComponent(chave) : '')]);
        },
        criar: function (div, lat, lng, zoom) {
            mapa = new Microsoft.Maps.Map(div, {credentials: chaveBing || '', center: local(lat, lng), zoom: zoom,
                showDashboard: false, showScalebar: false, showLocateMeButton: false});
        },
        centro: function () { var c = mapa.getCenter(); return {lat: c.latitude, lng: c.longitude}; },
        canto: function () { var b = mapa.getBounds(); return {lat: b.getNorth(), lng: b.getWest()}; },
        centralizar: function (lat, lng, zoom) {
            var vista = {center: local(lat, lng)};
            if (zoom != null) { vista.zoom = zoom; }
            mapa.setView(vista);
        },
        zoom: function () { return mapa.getZoom(); },
        definirZoom: function (zoom) { mapa.setView({zoom: zoom}); },
        marcador: function (lat, lng, icone, titulo) {
            var opcoes = {title: titulo || ''};
            if (icone) { opcoes.icon = icone; }
            var pino = new Microsoft.Maps.Pushpin(local(lat, lng), opcoes);
            mapa.entities.push(pino);
            return pino;
        },
        remover: function (marcador) { mapa.entities.remove(marcador); },
        enquadrar: function (pontos) {
            var locais = pontos.map(function (p) { return local(p.lat, p.lng); });
            if (locais.length == 1) { mapa.setView({center: locais[0]}); } else { mapa.setView({bounds: Microsoft.Maps.LocationRect.fromLocations(locais), padding: 60}); }
        },
        aoParar: function (funcao) { Microsoft.Maps.Events.addHandler(mapa, 'viewchangeend', funcao); },
        aoArrastar: function (funcao) { Microsoft.Maps.Events.addHandler(mapa, 'viewchangestart', funcao); },
        arrastar: function (permitido) { mapa.setOptions({disablePanning: !permitido}); }
    };
})();
