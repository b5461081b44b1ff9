package androidx.databinding;

/**
 * The merged mapper DataBindingUtil loads: the app's teletaxiPop mapper, which chains to the
 * module's own mapper and to the adapters library's.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new br.com.renrabex.taxifonecliente.teletaxiPop.DataBinderMapperImpl());
  }
}
