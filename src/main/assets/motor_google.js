// Map engine of the map pages on the Google Maps JavaScript API (the page loads it from Google
// with the company's key). The pages' common code calls only these functions.
var motor = (function () {
    var mapa;
    function posicao(lat, lng) { return {lat: lat, lng: lng}; }
    return {
        carregar: function (chave, pronto) {
            window.motorPronto = pronto;
            carregarScripts(['https://maps.googleapis.com/maps/api/js?callback=motorPronto' + (chave ? '&key=' + encodeURIComponent(chave) : '')]);
        },
        criar: function (div, lat, lng, zoom) {
            mapa = new google.maps.Map(div, {center: posicao(lat, lng), zoom: zoom, disableDefaultUI: true, clickableIcons: false});
        },
        centro: function () { var c = mapa.getCenter(); return posicao(c.lat(), c.lng()); },
        canto: function () { var b = mapa.getBounds(); return posicao(b.getNorthEast().lat(), b.getSouthWest().lng()); },
        centralizar: function (lat, lng, zoom) { if (zoom != null) { mapa.setZoom(zoom); } mapa.panTo(posicao(lat, lng)); },
        zoom: function () { return mapa.getZoom(); },
        definirZoom: function (zoom) { mapa.setZoom(zoom); },
        marcador: function (lat, lng, icone, titulo) {
            return new google.maps.Marker({position: posicao(lat, lng), map: mapa, icon: icone || undefined, title: titulo || ''});
        },
        remover: function (marcador) { marcador.setMap(null); },
        enquadrar: function (pontos) {
            var limites = new google.maps.LatLngBounds();
            pontos.forEach(function (p) { limites.extend(p); });
            if (pontos.length == 1) { mapa.setCenter(pontos[0]); } else { mapa.fitBounds(limites, 60); }
        },
        aoParar: function (funcao) { mapa.addListener('idle', funcao); },
        aoArrastar: function (funcao) { mapa.addListener('dragstart', funcao); },
        arrastar: function (permitido) { mapa.setOptions({draggable: permitido}); }
    };
})();
