package reactive

import io.reactivex.Observable
import io.reactivex.ObservableTransformer
import io.reactivex.SingleTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction

object MainScheduler {

    /**
     * Results arrive on the main thread; subscription stays where it is, so view streams keep
     * subscribing on the main thread.
     */
    fun <T> observeForUI(): ObservableTransformer<T, T> =
        ObservableTransformer { it.observeOn(AndroidSchedulers.mainThread()) }

    fun <T> observeForUISingle(): SingleTransformer<T, T> =
        SingleTransformer { it.observeOn(AndroidSchedulers.mainThread()) }

    /**
     * The latest value of each stream, once both have one.
     */
    fun <T, R> combineLatestPair(other: Observable<R>): ObservableTransformer<T, Pair<T, R>> =
        ObservableTransformer { upstream ->
            Observable.combineLatest(upstream, other, BiFunction<T, R, Pair<T, R>> { first, second -> Pair(first, second) })
        }
}
