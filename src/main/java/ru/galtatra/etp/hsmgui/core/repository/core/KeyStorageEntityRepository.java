package ru.galtatra.etp.hsmgui.core.repository.core;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import ru.galtatra.etp.hsmgui.core.entities.core.KeyStorageEntity;

/**
 * Репозиторий ключевых пар для подписи приватного программного журнала <br>
 * репозиторий позволяет получить список ключей из БД программы по запрашиваемым критериям.
 */
@Repository
public interface KeyStorageEntityRepository extends JpaRepository<KeyStorageEntity, Long> {

    /**
     * Запрос выбора из базы данных последнего сгенерированного ключа для подписи журнала
     * @return последний ключ, если он есть
     */
    Optional<KeyStorageEntity> findTopByOrderByDatedDesc();

    /**
     * Запрос ключей на текущую дату <br>
     * позволяет получить из базы данных набор ключей, созданных не позже заданной даты.
     * @param dated <b>Date</b> дата среза списка
     * @param pageable <b>Pageable</b> ограничения того, сколько ключей нужно, и по какому параметру можно фильтровать.
     * @return список ключей, отсортированный по дате по убыванию.
     */
    @Query("SELECT kse FROM KeyStorageEntity kse WHERE kse.dated <= :dated ORDER BY kse.dated DESC")
    List<KeyStorageEntity> findKeysByDate(@Param("dated") Date dated, Pageable pageable);


    /**
     * Запрос ключа на дату, сформированный из запроса ключей на дату,
     * в данном запросе используется PageRequest.of(0,1) для того,
     * чтобы получить только самый последний ключ для подписи на требуемую дату.
     * @param dated <b>Date</b> дата среза списка
     * @return ключ для подписи строки на дату.
     */
    default Optional<KeyStorageEntity> findKeyByDate(Date dated){
        // Page 0 of size 1 on a query ordered by date descending yields at most the newest key
        // dated on or before the given date, so a key created later is never used for that date.
        List<KeyStorageEntity> keys = findKeysByDate(dated, PageRequest.of(0,1));
        // No key dated on or before the date, for example a date earlier than the first key, gives
        // an empty list and an empty Optional; the null check guards the call result.
        if (keys != null && !keys.isEmpty()){
            // ofNullable keeps a null element from throwing and turns it into an empty result.
            return Optional.ofNullable(keys.get(0));
        }
        return Optional.empty();
    }

}
