package br.com.renrabex.taxifonecliente.service;

import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.Coordinate;
import br.com.renrabex.taxifonecliente.remote.util.LogUtil;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.StringUtils;
import br.com.renrabex.taxifonecliente.valueobject.DistanceAndTime;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base for route services; subclasses compute distance and time, and this class supplies the
 * straight-line fallback and a config cached on first use.
 */
public abstract class DirectionsService {

	private ConfigResponse config;
	
	private static final String TAG = DirectionsService.class.getSimpleName();

	public abstract DistanceAndTime calculateDistanceAndTime(LatLng source,
			LatLng destination, boolean calculateShortest);
	
	/**
	 * Chooses the HERE implementation whenever a HERE geocode key is configured, otherwise Google;
	 * the config is read at each call, so a key change takes effect on the next create.
	 */
	public static DirectionsService create()
	{
		String geocodeKeyHere = Preferences.getConfigResponse().getGeocodeKeyHere();
		if(!StringUtils.isNullOrEmpty(geocodeKeyHere))
		{
			return new HereDirectionsService();
		}
		
		return new GoogleDirectionsService();
	}
	
	/**
	 * Estimate used when no route can be obtained: the geodesic distance times the configured
	 * straight-line factor, with 2 minutes per km.
	 */
	protected DistanceAndTime createStraightLineDistanceAndTime(LatLng source, LatLng destination) {
		
		Log.d(TAG, String.format("calculando tempo e distância em linha reta; origem: %f,%f; destino: %f,%f", source.latitude, source.longitude, destination.latitude, destination.longitude));
		
		Location lSource = new Location("");
		lSource.setLatitude(source.latitude);
		lSource.setLongitude(source.longitude);

		Location lDest = new Location("");
		lDest.setLatitude(destination.latitude);
		lDest.setLongitude(destination.longitude);

		DistanceAndTime vo = new DistanceAndTime();
		vo.isStraightLine = true;
		// distanceTo returns metres, hence the division by 1000; for example 3000 m with a factor
		// of 1.3 gives 3.9 km.
		vo.distanceInKm = (lSource.distanceTo(lDest) * getConfig().getStraightLineFactor()) / 1000;
		// Truncates toward zero, so 3.9 km gives 7 minutes and anything under 0.5 km gives 0.
		vo.timeInMinutes = (int) (vo.distanceInKm * 2);
		
		return vo;
	}
	
	/**
	 * Returns null on a non-2xx response, 0 on any parse or network exception, and otherwise at
	 * least 1.
	 */
	public Integer estimateTimeInMinutesBing(LatLng source, LatLng destination, String apiKey) {

		Integer timeInMinutes = 0;
		
		try {
			String url = String.format(Locale.US,
					"http://dev.virtualearth.net/REST/V1/Routes/Driving?o=json&avoid=minimizeTolls&wp.0=%f,%f&wp.1=%f,%f&key=%s",
					source.latitude, source.longitude, destination.latitude,
					destination.longitude, apiKey);

			// The key is masked so it never reaches the log.
			Log.d(LogUtil.getTag(getClass()), "estimando tempo de trajeto: " + url.replace("key=" + apiKey, "key=***"));
			
			HttpRequest request = HttpRequest.get(url);
			if (!request.ok()) {				
				return null;
			}

			JSONObject json = new JSONObject(request.body());
			JSONArray resourceSets = (JSONArray) json.get("resourceSets");

			JSONObject rs0 = (JSONObject) resourceSets.get(0);
			JSONArray resources = (JSONArray) rs0.get("resources");

			JSONObject res0 = (JSONObject) resources.get(0);
			Integer seconds = res0.getInt("travelDuration");
			
			// seconds / 60 is integer division, so the value is already floored before Math.round;
			// 119 s gives 1.
			timeInMinutes = Math.round(seconds / 60);
			// A trip under a minute is reported as 1 so callers never get 0 from a successful
			// reply.
			timeInMinutes = (timeInMinutes != 0) ? timeInMinutes : 1;

		} catch (Exception e) {
			Log.e(TAG, "erro ao estimar tempo de trajeto", e);
		}

		return timeInMinutes;
	}
	
	/**
	 * Always returns null; the response is parsed but no result is built from it.
	 */
	@SuppressWarnings("unused")
	protected DistanceAndTime calculateDistanceAndTimeMultispectral(LatLng source, LatLng destination) 
	{
				
		// Coordinates go longitude first, separated by semicolons.
		String coordinates = TextUtils.join(";", new String[] { 
													String.valueOf(source.longitude),
													String.valueOf(source.latitude),													
													String.valueOf(destination.longitude),
													String.valueOf(destination.latitude)});
		
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("coordenadas", coordinates);
		
		/*
		Insira o parâmetro "true" para que as rotas com áreas de risco sejam evitadas. 
		Indique "false" para indicar o contrário.	
		*/
		params.put("evitaAreaDeRisco", "false");			
			
		/*
			Insira o parâmetro "true" para que as rotas com condomínios sejam evitadas.
			Indique "false" para indicar o contrário.  
		 */
		
		params.put("evitaCondominio", "true"); 
	
		/*	
			Insira o parâmetro "true" para executar uma rota, mesmo que não haja acordo entre o banco e a base de dados do Geoportal.
			Indique "false" para o contrário. 
		 */
		params.put("executaRotaIncompleta", "true");
		
		/* Insira o parâmetro "true" caso a rota seja exibida passo-a-passo. 
		  Indique "false" para o contrário. 
		 */
		params.put("exibeCaminhoDetalhado", "false");
		
		//Informe um nome para ser visualizado em sua rota 
		params.put("nome", "MinhaRota") ;

		/*
		 Insira o parâmetro "true" para indicar que os locais informados estão organizados 
		 de acordo com a ordem empregada na montagem da rota. Indique "false" para o 
		 contrário. 
		 */
		params.put("ordenada", "false");
				
		/* Insira o parâmetro "true" para que a rota exiba apenas as principais informações.
			Indique "false" para o contrário.
		 */			
		params.put("resumido", "true");

		// seta tipo da rota
		params.put("tipo","distancia");
		params.put("ticket", Preferences.getConfigResponse().getMultispectralApiKey());
		
		HttpRequest request = HttpRequest.post("http://www.geoportal.com.br/WS/service.asmx/rota").send(new Gson().toJson(params));
		if (!request.ok()) {			
			return null;
		}
		
		try
		{
			
			
			JSONObject json = new JSONObject(request.body());
			
			JSONArray array = json.getJSONArray("");
			
		}	
		catch (Exception e) {
			Log.e(TAG, "erro ao estimar trajeto", e);
		}
		
		return null;
	}
	
	/**
	 * The apiKey and region parameters are not used; returns 0 when the subclass gives null.
	 */
	public Integer estimateTimeInMinutes(LatLng source, LatLng destination, String apiKey, String region) {

		Integer timeInMinutes = 0;

		DistanceAndTime daVO = calculateDistanceAndTime(source, destination, false);
		if (daVO != null)
			timeInMinutes = daVO.timeInMinutes;

		return timeInMinutes;
	}
	
	public static LatLng toLatLng(Coordinate coord)
	{
		return new LatLng(coord.getLatitude(), coord.getLongitude());
	}
	
	public static LatLng toCoordinate(LatLng latLong)
	{
		return new LatLng(latLong.latitude, latLong.longitude);
	}
	
	/**
	 * Lazily cached, so later config changes are not seen by this instance.
	 */
	protected ConfigResponse getConfig() {
		
		if (config == null)
			config = Preferences.getConfigResponse();
		
		return config;
	}
}
