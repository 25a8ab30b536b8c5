/*
 * Customizes Spring MVC for the REST API. Responses are written by exactly three converters: plain
 * strings, byte arrays and JSON from a mapper built with the injected Jackson settings. Any origin
 * may call with GET, POST or PUT, and paths under API_ROOT get no-cache headers. Async request
 * handling runs on the injected executor with no default timeout, and a timeout interceptor logs
 * an error before giving the standard timeout result.
 */
package ee.belbevia.dogis6.configuration;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.concurrent.Callable;

import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.task.AsyncTaskExecutor;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpMethod;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.context.request.async.CallableProcessingInterceptor;
import org.springframework.web.context.request.async.TimeoutCallableProcessingInterceptor;
import org.springframework.web.servlet.config.annotation.AsyncSupportConfigurer;
import org.springframework.web.servlet.config.annotation.CorsRegistry;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.servlet.mvc.WebContentInterceptor;

/**
 * Configuring Spring MVC
 */
@SuppressWarnings("DuplicatedCode")
@Configuration
public class MvcConfiguration implements WebMvcConfigurer {

	/**
	 * Shared path prefix: the controllers build their mappings from it and the cache mapping below
	 * uses it, so changing it moves both together.
	 */
	public static final String API_ROOT = "/api";

	/**
	 * Carries the application's Jackson settings, so the JSON converter's mapper follows the same
	 * serialization rules.
	 */
	private final Jackson2ObjectMapperBuilder jacksonBuilder;
	private final AsyncTaskExecutor asyncExecutor;

	protected MvcConfiguration(Jackson2ObjectMapperBuilder jacksonBuilder, AsyncTaskExecutor asyncExecutor) {
		this.jacksonBuilder = jacksonBuilder;
		this.asyncExecutor = asyncExecutor;
	}

	/**
	 * Configures the HttpMessageConverters used in Spring MVC.
	 */
	@Override
	public void configureMessageConverters(List<HttpMessageConverter<?>> converters) {
		// Adding converters here stops Spring from registering its default set, so only these
		// three apply, tried in this order; the string converter first makes String results go out
		// as raw text rather than JSON-quoted.
		converters.add(new StringHttpMessageConverter());
		converters.add(new ByteArrayHttpMessageConverter());

		// Passing false makes the builder produce a plain JSON ObjectMapper, not an XmlMapper.
		ObjectMapper jsonMapper = jacksonBuilder.createXmlMapper(false).build();
		converters.add(new MappingJackson2HttpMessageConverter(jsonMapper));
	}

	/**
	 * Allow all origins to access backend directly for GET, POST and PUT requests
	 */
	@Override
	public void addCorsMappings(CorsRegistry registry) {
		// A wildcard origin cannot be combined with credentials in Spring, hence
		// allowCredentials(false); maxAge is in seconds, letting browsers reuse a preflight answer
		// for an hour.
		registry.addMapping("/**")
			.allowedOrigins("*")
			.allowedMethods(HttpMethod.GET.toString(), HttpMethod.POST.toString(), HttpMethod.PUT.toString())
			.allowCredentials(false) // can not be used with allowed origins
			.maxAge(3600); // 1 hour
	}

	/**
	 * Disable caching for API interface
	 */
	@Override
	public void addInterceptors(InterceptorRegistry registry) {
		WebContentInterceptor interceptor = new WebContentInterceptor();
		// Sets Cache-Control: no-cache on every path under /api, so clients revalidate each
		// response; other paths keep their headers.
		interceptor.addCacheMapping(CacheControl.noCache(), API_ROOT + "/**");
		registry.addInterceptor(interceptor);
	}

	/**
	 * Use executor for request processing
	 */
	@Override
	public void configureAsyncSupport(AsyncSupportConfigurer configurer) {
		// The -1 is handed to the servlet container, where a timeout of zero or less means async
		// requests never time out by default.
		configurer.setDefaultTimeout(-1).setTaskExecutor(asyncExecutor);
		// Inside a @Configuration class this call returns the container's singleton bean rather
		// than a new interceptor.
		configurer.registerCallableInterceptors(callableProcessingInterceptor());
	}

	/**
	 * Declare the TimeoutCallableProcessingInterceptor Spring Bean.
	 */
	@Bean
	protected CallableProcessingInterceptor callableProcessingInterceptor() {
		return new TimeoutCallableProcessingInterceptor() {
			@Override
			public <T> Object handleTimeout(NativeWebRequest request, Callable<T> task) throws Exception {
				LoggerFactory.getLogger(TimeoutCallableProcessingInterceptor.class)
					.error("Async Streaming Response Timeout!");
				// Delegating keeps the standard timeout outcome; the override only adds the log
				// line.
				return super.handleTimeout(request, task);
			}
		};
	}
}
