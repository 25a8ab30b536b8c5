/*
 * Takes over Spring MVC setup through @EnableWebMvc, which makes Boot's MVC auto-configuration
 * back off, and then sets URL matching, message conversion and CORS itself. The injected Jackson
 * builder supplies the JSON mapper, so Jackson settings configured on that builder also apply to
 * JSON bodies.
 */
package ee.belbevia.dogis6.content.configuration;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.springframework.context.annotation.Configuration;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.ResourceHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.servlet.config.annotation.CorsRegistry;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.PathMatchConfigurer;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
@EnableWebMvc
public class MvcConfiguration implements WebMvcConfigurer {

  private final Jackson2ObjectMapperBuilder jacksonBuilder;

  public MvcConfiguration(Jackson2ObjectMapperBuilder jacksonBuilder) {
    this.jacksonBuilder = jacksonBuilder;
  }

  @Override
  public void configurePathMatch(PathMatchConfigurer configurer) {
    // With suffix matching off, a request such as /items.json does not reach a handler mapped to
    // /items; the path must match as written.
    configurer.setUseSuffixPatternMatch(false);
  }

  @Override
  public void configureMessageConverters(List<HttpMessageConverter<?>> converters) {
    // createXmlMapper(false) makes the builder produce a plain JSON ObjectMapper rather than an
    // XML mapper.
    ObjectMapper jsonMapper = jacksonBuilder.createXmlMapper(false).build();
    //Default converters
    converters.add(new StringHttpMessageConverter());
    // Only these four converters are registered, so other response body types have no converter.
    converters.add(new ByteArrayHttpMessageConverter());
    converters.add(new ResourceHttpMessageConverter());
    //JSON converter
    converters.add(new MappingJackson2HttpMessageConverter(jsonMapper));
  }

  @Override
  public void addCorsMappings(CorsRegistry registry) {
    // Any origin may call any path cross-origin; all other CORS settings keep the registry's
    // defaults.
    registry.addMapping("/**").allowedOrigins("*");
  }

}
